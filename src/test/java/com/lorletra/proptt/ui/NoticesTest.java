/*
 * Checks the notices the app posts and the sounds it plays for a signed-in team session, each
 * under a PttPreferences switch. Notices are read from the shadow NotificationManager through
 * notice, and sounds are counted by played against the DataSource list that StandIn records.
 * beforeSignIn runs before the session starts so that lock requests can open the microphone. Each
 * test changes a setting, makes Alice's or Bob's client act, then polls with await, because the
 * effects arrive later. The service is often started again by hand so that it handles the intents
 * Robolectric has queued for it.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import app.model.ProPttClient;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

/**
 * The session's events as notices and sounds, as the notification and sound settings say.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends TeamTest {

    @Override
    protected void beforeSignIn() {
        // The permission is granted and StandIn's microphone answer is set before sign-in, so the
        // session starts with both already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandIn.toneMicrophone(() -> true);
    }

    /** The notice of that id, once the service has posted it. */
    private Notification notice(int id) throws Exception {
        // Each poll first hands any queued service start to the service, which only then acts and
        // posts; it then reads the notice, which is null until posted.
        NotificationManager notices = main.getSystemService(NotificationManager.class);
        return await(() -> {
            // The check only peeks, so StandIn.startService is called only when the app has really
            // queued a start.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
                StandIn.startService(service);
            return shadowOf(notices).getNotification(id);
        });
    }

    private static int played(int sound) {
        // Sounds are matched by the android.resource URI built from the package name and the raw
        // resource id, so only plays of that resource count.
        DataSource raw = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound));
        // Counts accumulate over the whole test: after two lock releases,
        // played(R.raw.proptt_ptt_end) returns 2.
        int count = 0;
        for (DataSource source : StandIn.sounds)
            if (source.equals(raw))
                count++;
        return count;
    }

    @Test
    public void chatAndJoinNoticesFollowTheirSwitchesAndTheChatOneIsAnswered() throws Exception {
        PttPreferences settings = PttPreferences.getInstance(main);
        // The join notice is switched on here because the test later expects notice 6 when Bob
        // comes back.
        settings.setChannelJoinNotificationEnabled(true);
        bobTeam.sendPublicMessage("On my way");
        Notification chat = notice(2);
        // The chat notice's text is the sender in brackets followed by the message.
        assertEquals("[Bob] On my way", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the notice's reply goes to the channel
        Notification.Action reply = chat.actions[chat.actions.length - 1];
        // The key must be the one the app's RemoteInput reads back; with another key the reply
        // would arrive empty.
        Bundle typed = new Bundle();
        typed.putCharSequence("com.lorletra.proptt.EXTRA_REPLY", "Copy that");
        Intent answer = new Intent();
        // Puts the typed text into the intent where RemoteInput.getResultsFromIntent finds it, as
        // a real reply would.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(main, 0, answer);
        // Idling runs the reply's receiver, which queues work for the service; startService then
        // delivers it.
        ShadowLooper.idleMainLooper();
        StandIn.startService(service);
        bobTeamEvents.await("onPublicMessageReceived", bobTeam, "alice@ptt.example", "Alice", "Copy that");

        // Bob leaves and comes back: the join notice
        bobTeam.leave();
        bobTeam.join();
        notice(6);

        // with the chat notices off, Bob's next message posts none
        main.getSystemService(NotificationManager.class).cancelAll();
        settings.setChatNotificationEnabled(false);
        bobTeam.sendPublicMessage("Arrived");
        // Waits until the session has taken in the message, so the null check below cannot pass
        // just because the message had not arrived yet.
        await(() -> "Arrived".equals(team.getLastNotice()));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main.getSystemService(NotificationManager.class)).getNotification(2));
    }

    @Test
    public void theLockSoundsPlayAsTheirSwitchesSay() throws Exception {
        // The same media profile is passed to every togglePtt call: a first call takes the lock
        // and a second call frees it.
        int profile = PTTRepository2.getInstance().getMediaProfile();
        // Alice's lock granted, then freed
        RootActivity.togglePtt(profile, team, 5);
        // The send sound confirms that her lock was granted.
        await(() -> played(R.raw.proptt_ptt_send) == 1);
        RootActivity.togglePtt(profile, team, 5);
        await(() -> played(R.raw.proptt_ptt_end) == 1);

        // Bob's lock; Alice's voice, asking meanwhile, is refused
        bobTeam.lockNormalChannel();
        // Another user's lock plays the receive sound.
        await(() -> played(R.raw.proptt_ptt_receive) == 1);
        // Her request while Bob holds the lock is refused, which plays the alert sound.
        team.requestLock(true, 0);
        await(() -> played(R.raw.proptt_alert) == 1);
        bobTeam.unlockNormalChannel();
        // Two now, because her own release earlier already played the end sound once.
        await(() -> played(R.raw.proptt_ptt_end) == 2);

        // with the send sound off, her next lock is silent
        PttPreferences.getInstance(main).setSendsIvoiceVideoPtt(false);
        RootActivity.togglePtt(profile, team, 5);
        // With no sound to wait on, Bob's onLocked event is the proof that her lock was taken.
        bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        RootActivity.togglePtt(profile, team, 5);
        await(() -> played(R.raw.proptt_ptt_end) == 3);
        // Still one: the first lock's send sound and nothing since.
        assertEquals(1, played(R.raw.proptt_ptt_send));

        // Bob's SOS has its own
        bobTeam.callFunction("SOS", "");
        await(() -> played(R.raw.sos) == 1);
    }

    /** Picks the sound of that row on the sound screen of that type and saves it. */
    private void pickSound(int type, int row) {
        // The "type" extra chooses which sound list the screen shows; setup runs it through its
        // lifecycle so that its views exist.
        PTTSoundSettingActivity screen = Robolectric.buildActivity(PTTSoundSettingActivity.class,
                new Intent(main, PTTSoundSettingActivity.class).putExtra("type", type)).setup().get();
        ListView rows = screen.findViewById(R.id.list_ptt_sound);
        // Builds the row's view from the adapter and clicks it, which selects that sound before
        // the save.
        rows.getAdapter().getView(row, null, rows).performClick();
        screen.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void theChosenSoundsAreKeptForTheNextStart() throws Exception {
        // "Copy that" for the SOS she sends and for her one-to-one talk
        pickSound(5, 7);
        pickSound(2, 5);

        // the app's process ends and starts again: it holds what it stored
        ProPttClient.getInstance2(main).disconnect(true);
        await(() -> !PTTRepository2.getInstance().isNetworkConnected());
        // After the reset, initInstance builds a repository that can learn the chosen sounds only
        // from what was stored.
        StandIn.reset();
        PTTRepository2 again = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        assertEquals(PTTRepository2.AlertSound.CopyThat, again.getSosSendSoundType());
        // the channel's send sound is still its own
        assertEquals(PTTRepository2.LockSound.DefaultSend, again.getSendSoundType());
    }
}
