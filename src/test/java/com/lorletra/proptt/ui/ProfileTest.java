/*
 * Checks Alice's profile from sign-in through the drawer header to the profile screen, and what
 * Bob's client sees of it. Each editor is opened by a button on the profile screen, built by edit
 * from the intent that screen started for a result, and its result is handed back by returnTo once
 * it finishes. Every test signs Alice in anew with StandIn.signIn; Bob is signed in only when
 * needed, and his callbacks go to bobEvents, which the tests wait on. startedForResult skips the
 * other activities the app starts, to reach the gallery pick and the crop. Name, status, presence
 * and photo changes are checked both on the screen and as they reach Bob through the server.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.channel.PttSessionTest.Recorder;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;
import app.model2.UserProfile;
import pttserver.PttServer;

/**
 * Alice's profile, signed in from the launcher against the server stand-in: the left drawer's
 * header, the profile screen's name, status message, presence and photo; Bob is a second SDK client.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private PttServer server;
    private ServiceController<PTTService> service;
    /**
     * Null until a test signs Bob in.
     */
    private PTTClient bob;
    /**
     * Collects Bob's callbacks with their arguments, so tests can wait for one event and read its
     * values by position.
     */
    private final Recorder bobEvents = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
    }

    @After
    public void tearDown() {
        StandIn.stop(server, bob);
    }

    /** Alice signs in; her profile screen, opened from the drawer's header. */
    private MyProfileActivity openProfile() throws Exception {
        // She signs in to slot 1001; the click on the header's profile block opens the profile
        // screen.
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        main.findViewById(R.id.layout_profile_info).performClick();
        return follow(main, MyProfileActivity.class);
    }

    /** Runs the editor the profile screen opened and hands its result back. */
    private static <T extends Activity> T edit(MyProfileActivity profile, Class<T> type) {
        // Only peeks at the started intent, leaving it queued for returnTo to take.
        return Robolectric.buildActivity(type, shadowOf(profile).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static void returnTo(MyProfileActivity profile, Activity editor) throws Exception {
        // The editor finishes after saving; the result is handed back only then, so it carries the
        // saved value.
        await(editor::isFinishing);
        Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Passes back the editor's own result code and data, as the system would.
        shadowOf(profile).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** The next activity started for a result with that action (the app's others passed). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!action.equals(started.intent.getAction()));
        return started;
    }

    @Test
    public void drawerHeaderShowsTheSignedInUserAndOpensTheProfile() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        // signed in, no guest
        TextView id = main.findViewById(R.id.text_user_id);
        // Her id appears in the header once the signed-in profile has loaded.
        await(() -> "alice@ptt.example".contentEquals(id.getText()));
        assertEquals("Alice", ((TextView) main.findViewById(R.id.text_user_name)).getText().toString());

        main.findViewById(R.id.layout_profile_info).performClick();
        follow(main, MyProfileActivity.class);
    }

    @Test
    public void nameAndStatusMessageAreStoredAndShownAgain() throws Exception {
        MyProfileActivity profile = openProfile();
        profile.findViewById(R.id.user_name_input_button).performClick();
        // The name button opens UserNameActivity for a result.
        UserNameActivity names = edit(profile, UserNameActivity.class);
        ((EditText) names.findViewById(R.id.user_name_input_edit)).setText("Alice Smith");
        names.findViewById(R.id.save_button).performClick();
        returnTo(profile, names);

        profile.findViewById(R.id.status_message_input_button).performClick();
        StatusMessageActivity status = edit(profile, StatusMessageActivity.class);
        ((EditText) status.findViewById(R.id.status_message_input_edit)).setText("On call & away");
        status.findViewById(R.id.save_button).performClick();
        returnTo(profile, status);

        assertEquals("Alice Smith", ((TextView) profile.findViewById(R.id.txt_my_name)).getText().toString());
        // opened again, the screen shows the name and the status message
        MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Alice Smith", ((TextView) again.findViewById(R.id.txt_my_name)).getText().toString());
        assertEquals("On call & away", ((TextView) again.findViewById(R.id.txt_my_status_message)).getText().toString());
        // the stand-in keeps the name the others see
        bob = StandIn.signInBob(bobEvents);
        bob.getProfile("alice@ptt.example");
        // Bob asks the server for her profile; argument 1 of onProfile is its JSON, which must
        // carry the new name.
        assertTrue(((String) bobEvents.await("onProfile")[1]).contains("\"UserName\":\"Alice Smith\""));
    }

    @Test
    public void presenceIsSetAndAnotherUsersPresenceUpdatesThatMember() throws Exception {
        MyProfileActivity profile = openProfile();
        // She joins the channel in slot 1001 and Bob joins it too, so each appears in the other's
        // member list.
        ProPttChannel team = StandIn.channelInSlot(1001);
        team.joinChannel();
        await(team::isConnected);
        bob = StandIn.signInBob(bobEvents);
        StandIn.bobJoins(bob, bobEvents, new Recorder(), 1001);
        // Waits until Bob is in her member list, so the presence update below has a member to
        // change.
        await(() -> team.getMembers().get("bob@ptt.example"));

        profile.findViewById(R.id.connection_status_button).performClick();
        ConnectionStatusActivity presence = edit(profile, ConnectionStatusActivity.class);
        presence.findViewById(R.id.busy_button).performClick();
        presence.findViewById(R.id.save_button).performClick();
        returnTo(profile, presence);
        // The screen shows Busy after the editor's result comes back.
        assertEquals(profile.getString(R.string.Busy), ((TextView) profile.findViewById(R.id.txt_connection_status)).getText().toString());
        // Argument 2 of Bob's presence event holds her new presence, which must contain the value
        // 2.
        assertTrue(((String) bobEvents.await("onPresenceUpdated", "alice@ptt.example")[2]).contains("2"));

        bob.updatePresence("{\"Status\":2}");
        // The test expects status 2 from Bob to appear as PRESENCE_BUSY on her copy of him.
        await(() -> team.getMembers().get("bob@ptt.example").getPresence() == UserProfile.Presence.PRESENCE_BUSY);
    }

    @Test
    public void photoIsPickedCroppedUploadedAndRemoved() throws Exception {
        // The gallery pick needs permission to read images.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MyProfileActivity profile = openProfile();
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            // A 64 by 64 JPEG in the cache serves as the photo that the gallery returns.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        profile.findViewById(R.id.picture_register).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_call).performClick();
        ShadowActivity.IntentForResult pick = startedForResult(profile, Intent.ACTION_PICK);
        // The pick result carries the file's URI, which the app hands on to the cropper.
        shadowOf(profile).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the cropper returns the copy it cropped in place
        ShadowActivity.IntentForResult crop = startedForResult(profile, "com.android.camera.action.CROP");
        // The crop result carries no data, because the cropper wrote into the copy it was given.
        shadowOf(profile).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());

        // the stand-in keeps the photo and serves it to Bob
        bob = StandIn.signInBob(bobEvents);
        bob.getBuddyPhoto("alice@ptt.example");
        // Argument 4 of the photo event is the photo's bytes; a non-empty array means the upload
        // reached the server.
        assertTrue(((byte[]) bobEvents.await("onBuddyPhotoReceived", "alice@ptt.example")[4]).length > 0);

        profile.findViewById(R.id.picture_register).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_delete).performClick();
        // Deleting removes her photo from the local cache at once.
        assertTrue(!PTTRepository2.initInstance(profile).hasCachedImage("alice@ptt.example"));
        // The server's copy goes later, so each poll asks again until Bob receives an empty photo.
        await(() -> {
            bob.getBuddyPhoto("alice@ptt.example");
            return ((byte[]) bobEvents.await("onBuddyPhotoReceived", "alice@ptt.example")[4]).length == 0;
        });
    }
}

