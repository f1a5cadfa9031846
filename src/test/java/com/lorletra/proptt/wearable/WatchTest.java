package com.lorletra.proptt.wearable;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.ui.IntroActivity;
import com.lorletra.proptt.ui.MyProfileActivity;
import com.lorletra.proptt.ui.TeamTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.channel.PttSessionTest.RecordingAudioTrack;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

/**
 * The watch app (its own JVM, Watch) beside Alice's phone app, signed in and joined to Team with
 * Bob, a second SDK client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class WatchTest extends TeamTest {
    private volatile boolean speaking;

    @Override
    protected void beforeSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES);
        // the microphones of this JVM (Alice's phone, Bob's) are silent unless a test speaks
        StandIn.toneMicrophone(() -> speaking);
        RecordingAudioTrack.voiced.set(0);
    }

    @Test
    public void showsTheUserWithHerPictureAndOnePagePerSlotWhoseSwipeMovesThePhonesSlot() throws Exception {
        ProPttChannel field = await(() -> StandIn.channelInSlot(1002));
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        // Alice's picture, picked and cropped on her profile screen
        main.findViewById(R.id.layout_profile_info).performClick();
        MyProfileActivity profile = StandIn.follow(main, MyProfileActivity.class);
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.picture_register).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_call).performClick();
        for (String asked : new String[] {Intent.ACTION_PICK, "com.android.camera.action.CROP"}) {
            ShadowActivity.IntentForResult started;
            while (!asked.equals((started = shadowOf(profile).getNextStartedActivityForResult()).intent.getAction())) ;
            // the gallery gives the file; the cropper crops it in place
            shadowOf(profile).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        await(() -> repository.hasCachedImage("alice@ptt.example"));
        try (Watch watch = new Watch()) {
            // the slot in front, then the user's page before it, then the next slot
            watch.settlesOn("[1001] Team", "2");
            watch.does("swipe 200");
            watch.shows("alice@ptt.example", "Online", "[picture]");
            watch.does("swipe -200");
            watch.does("swipe -200");
            watch.shows("[1002] Field");
            await(() -> repository.getForegroundChannel() == field);
        }
    }

    @Test
    public void holdingTheTalkButtonTalksThroughThePhoneAndShowsTheTalker() throws Exception {
        try (Watch watch = new Watch()) {
            watch.settlesOn("[1001] Team", "2");
            // held: the phone takes the lock, Bob hears the watch's microphone; the talk time counts down
            watch.does("press btn_cover_lock");
            bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
            await(() -> RecordingAudioTrack.voiced.get() >= 16000);
            await(() -> "wear_lock_by_me".equals(watch.does("image btn_cover_lock")));
            await(() -> Integer.parseInt(watch.does("text text_tot")) < 60);
            // released: the lock is free
            watch.does("release btn_cover_lock");
            bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example");
            await(() -> "wear_lock_un".equals(watch.does("image btn_cover_lock")));
            // Bob talks: the watch names him and counts his talk time down
            bobTeam.lockNormalChannel();
            watch.shows("Bob");
            await(() -> "wear_lock_by_other".equals(watch.does("image btn_cover_lock")));
            await(() -> Integer.parseInt(watch.does("text text_tot")) < 60);
        }
    }

    @Test
    public void theSubMenusChatOpensTheRoomInFrontWithItsMessagesReadsItRepliesAndListsTheRooms() throws Exception {
        bobTeam.sendPublicMessage("Hello from Bob");
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // a photo piece as the app sends one (1, 1, number, page 1 of 1, 2, 0, 0, 0), then the JPEG
        photo.write(new byte[] {1, 1, 0, 1, 0, 1, 0, 1, 2, 0, 0, 0}, 0, 12);
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, photo);
        bobTeam.sendPubliceCustomMessage(photo.toByteArray(), photo.size());
        await(() -> team.getUnreadCount() == 2);
        try (Watch watch = new Watch()) {
            watch.settlesOn("[1001] Team");
            watch.does("longclick layout_channel_background");
            watch.does("click layout_chat");
            watch.shows("ChatDetailActivity", "Team", "Hello from Bob", "[picture]");
            await(() -> team.getUnreadCount() == 0);
            // the reply button, the watch's input gives the text, the phone sends it to the channel
            watch.does("click btn_reply");
            watch.does("reply On my way");
            assertEquals("On my way", bobTeamEvents.await("onPublicMessageReceived", bobTeam, "alice@ptt.example")[4]);
            // the room's name goes to the list of rooms, whose row opens the room again
            watch.does("click layout_chat_list");
            watch.shows("ChatListActivity", "Team");
            watch.does("tap Team");
            watch.shows("ChatDetailActivity", "Hello from Bob");
        }
    }

    @Test
    public void aPictureThePhoneCannotReadReachesTheRoomOnTheWatchWithTheMessagesAfterIt() throws Exception {
        // a photo piece whose data is no picture: the phone keeps the message, with no file to read
        byte[] broken = {1, 1, 0, 1, 0, 1, 0, 1, 2, 0, 0, 0, 'n', 'o'};
        bobTeam.sendPubliceCustomMessage(broken, broken.length);
        bobTeam.sendPublicMessage("After the picture");
        await(() -> team.getUnreadCount() == 2);
        try (Watch watch = new Watch()) {
            watch.settlesOn("[1001] Team");
            watch.does("longclick layout_channel_background");
            watch.does("click layout_chat");
            // the text after the picture, and the picture's row (Bob's name, no picture), in the order they come
            watch.shows("ChatDetailActivity", "Team", "After the picture");
            await(() -> watch.does("screen").split("Bob", -1).length == 3);
        }
    }

    @Test
    public void theSubMenusReplayPlaysTheLastTalkHeardAndThePresenceMenuSetsBusy() throws Exception {
        speaking = true;
        bobTeam.lockNormalChannel();
        await(() -> RecordingAudioTrack.voiced.get() >= 16000);
        bobTeam.unlockNormalChannel();
        speaking = false;
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        await(() -> repository.getLastPttRecord() != null);
        try (Watch watch = new Watch()) {
            watch.settlesOn("[1001] Team");
            RecordingAudioTrack.voiced.set(0);
            watch.does("longclick layout_channel_background");
            watch.does("click layout_replay");
            await(() -> RecordingAudioTrack.voiced.get() >= 8000);
            // played to its end (its player outlives the test's repository)
            await(() -> {
                long voiced = RecordingAudioTrack.voiced.get();
                Thread.sleep(400);
                return voiced == RecordingAudioTrack.voiced.get();
            });
            // the user's page: its presence menu sets busy, which the server tells Bob
            watch.does("click btn_close");
            watch.does("swipe 200");
            watch.shows("alice@ptt.example", "Online");
            watch.does("longclick layout_myprofile_background");
            watch.does("click layout_busy");
            watch.shows("alice@ptt.example", "Busy");
            assertTrue(((String) bobEvents.await("onPresenceUpdated", "alice@ptt.example")[2]).contains("PRESENCE_BUSY"));
            assertEquals(UserProfile.Presence.PRESENCE_BUSY, repository.getSessionRepository().getPresence());
        }
    }

    @Test
    public void theStatusPagesFollowThePhoneAndTheirButtonsAct() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProPttClient phone = ProPttClient.getInstance2(app);
        try (Watch watch = new Watch()) {
            watch.settlesOn("[1001] Team");
            // the Bluetooth link to the phone goes; Retry asks the phone again, which runs
            watch.does("bluetooth-lost robolectric");
            watch.shows("The Bluetooth connection to the phone was lost.", "Retry");
            watch.does("tap Retry");
            watch.hides("The Bluetooth connection to the phone was lost.");
            // the phone loses the server; Retry has it sign in again (to a server that is back)
            server.stop();
            watch.shows("The phone lost its network connection.", "Retry");
            server = StandIn.seededServer();
            server.start();
            watch.does("tap Retry");
            await(phone::isMuted);
            // the watch hears it: back on its channel pages
            watch.hides("The phone lost its network connection.");
            watch.shows("[1001] Team");
            // the phone signs out from its profile screen: "Open on phone" opens its launcher
            main.findViewById(R.id.layout_profile_info).performClick();
            StandIn.follow(main, MyProfileActivity.class).findViewById(R.id.logout_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
            watch.shows("Sign in on your phone first.", "Open on phone");
            while (shadowOf(app).getNextStartedActivity() != null) ;
            watch.does("tap Open on phone");
            assertEquals(IntroActivity.class.getName(), await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());
            // asked again, the phone's app is not running
            watch.does("bluetooth-lost robolectric");
            watch.does("tap Retry");
            watch.shows("Start the app on your phone.", "Open on phone");
        }
    }
}
