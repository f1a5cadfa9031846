/*
 * Drives Alice's app through video sharing in both directions against Bob's SDK client. It covers
 * her own camera share with its stop, restart and chat, Bob's share being listed, played, recorded
 * and ended, and the panel and full-screen players. Every test starts from TeamTest's setup, where
 * both have joined channel 1001, and checks Bob's side by awaiting events on his client's
 * Recorders. Frames are fed in through AppLogger's onEncoded as encoder output: one fixed frame
 * for Alice, and sendStream for Bob. Private state is reached by reflection, namely the
 * controller's capture settings, a channel's session and a player's muxer.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.H264DecoderTest;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.tools.MP4Muxer;
import com.lorletra.propttsdk.media.view.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.channel.AppLogger;
import app.channel.PttSessionTest.Recorder;
import app.matrix.GLVideoView;
import app.model.ChannelMember;
import app.model.VideoChannelController;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import net.TcpClient;

/**
 * Video share: Bob, a second SDK client, shares a video in channel 1001; Alice's app lists it and
 * plays it on the main screen until he ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoShareTest extends TeamTest {

    /**
     * Grants camera and microphone and registers one back-facing camera at index 0, all before
     * Alice signs in.
     */
    @Override
    protected void beforeSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void theVideoShareKeyOpensTheShareScreen() throws Exception {
        // F4 is set as the share key first, so the key-up below is the one the main screen acts
        // on.
        PttPreferences.getInstance(main).setVideoShareKeycode(KeyEvent.KEYCODE_F4);
        main.onKeyUp(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4));
        // follow returns the screen the main screen started; its Sender extra must be true, since
        // the default read here is false.
        assertTrue(StandIn.follow(main, VideoShareActivity.class).getIntent().getBooleanExtra("Sender", false));
    }

    @Test
    public void theQualityChosenInTheSettingsIsTheCaptures() throws Exception {
        // "Low" in the video share settings
        ListView rows = Robolectric.buildActivity(VideoShareSettingActivity.class).setup().get().findViewById(R.id.video_share_list_view);
        // Row 8 is the Low preset; the row's view, position and id are all passed, as a real tap
        // would pass them.
        rows.performItemClick(rows.getAdapter().getView(8, null, rows), 8, 8);
        main.findViewById(R.id.btn_send_video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_video_sharing).performClick();
        StandIn.follow(main, VideoShareActivity.class);
        // the capture's settings, which the media controller keeps
        Field kept = MediaController.class.getDeclaredField("videoConfig");
        kept.setAccessible(true);
        VideoConfig capture = (VideoConfig) kept.get(MediaController.getInstance(main));
        assertEquals(256, capture.getBps());
        assertEquals(7, capture.getFps());
        // and the preset's frame size, the one the camera is asked for; the preset read back is "Low"
        assertEquals(1280, capture.getWidth());
        assertEquals(720, capture.getHeight());
        assertEquals(PTTConst.VS_QUALITY_LOW, team.getChannel().getVideoShareDescriptionPreset());
    }

    @Test
    public void aliceSharesHerCameraAndBobPlaysItUntilSheStops() throws Exception {
        // the video share list's start opens the share screen; its button shares
        main.findViewById(R.id.btn_send_video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_video_sharing).performClick();
        VideoShareActivity share = StandIn.follow(main, VideoShareActivity.class);
        share.findViewById(R.id.img_video_play).performClick();
        // Element 4 of the recorded event's arguments is the new share's id, which Bob then opens
        // his player with.
        int videoId = (Integer) bobTeamEvents.await("onVideoShared", bobTeam, "alice@ptt.example", "Alice")[4];

        // Bob plays it: her encoder's frames reach him
        Recorder bobVideo = new Recorder();
        VideoChannel player = bob.openVideoPlayerChannel(videoId, bobVideo.as(VideoChannelEvent.class));
        player.startStream();
        bobVideo.await("onVideoChannelStreamStarted", player);
        // her screen's viewers list has him
        TextView viewers = share.findViewById(R.id.txt_user_count_badge);
        // await polls the condition until it holds; the badge reads 1 once Bob's stream has
        // started.
        await(() -> "1".contentEquals(viewers.getText()));
        // and its time counts
        TextView time = share.findViewById(R.id.txt_play_time);
        // The counter has to reach two seconds here, because the restart check below depends on it
        // having passed one second.
        await(() -> "00:00:02".contentEquals(time.getText()));
        byte[] frame = {0, 0, 0, 1, 0x09, (byte) 0xf0};
        // The frame goes out as Alice's encoder output, keyed by the media profile id of her own
        // share channel.
        AppLogger.getInstance(main).onEncoded(PTTRepository2.getInstance().getVideoController().getChannel().getMediaProfileID(),
                new QueueElement(frame, frame.length, 2, 3000, null, 0));
        // Element 3 of his track-data event is the payload, and it must equal the bytes sent.
        assertTrue(Arrays.equals(frame, (byte[]) bobVideo.await("onVideoChannelTrackDataReceived", player)[3]));

        // the screen's chat: his message shows over the video, hers reaches him
        share.findViewById(R.id.img_video_chat).performClick();
        ListView chat = share.findViewById(R.id.list_video_chat);
        // The chat list has no adapter until the chat opens.
        await(() -> chat.getAdapter() != null);
        // The count is taken before Bob writes, so the wait below sees his message being added.
        int before = chat.getAdapter().getCount();
        bobTeam.sendPublicMessage("Seen it");
        await(() -> chat.getAdapter().getCount() > before);
        ((EditText) share.findViewById(R.id.edit_video_chat)).setText("Thanks");
        share.findViewById(R.id.btn_send_text).performClick();
        bobTeamEvents.await("onPublicMessageReceived", bobTeam, "alice@ptt.example", "Alice", "Thanks");

        // her button again (Stop): the share ends, which he hears, and so does its stream (her pictures reach him no more)
        share.findViewById(R.id.img_video_play).performClick();
        // Both events are needed: the share withdrawn on the channel, and the end of his player's
        // stream.
        bobTeamEvents.await("onVideoUnshared", bobTeam, "alice@ptt.example", "Alice", videoId);
        bobVideo.await("onVideoChannelStreamStopped", player);

        // the screen offers to share again: shared again, her pictures reach him again
        ImageView button = share.findViewById(R.id.img_video_play);
        // Waiting for the start image ensures the stop has been handled before the next tap.
        await(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.video_share_start_n);
        button.performClick();
        int again = (Integer) bobTeamEvents.await("onVideoShared", bobTeam, "alice@ptt.example", "Alice")[4];
        // its time from 0, no viewer of the first share listed
        await(() -> "00:00:01".contentEquals(time.getText()));
        assertTrue(PTTRepository2.getInstance().getVideoController().getExtras().isEmpty());
        VideoChannel replay = bob.openVideoPlayerChannel(again, bobVideo.as(VideoChannelEvent.class));
        replay.startStream();
        bobVideo.await("onVideoChannelStreamStarted", replay);
        AppLogger.getInstance(main).onEncoded(PTTRepository2.getInstance().getVideoController().getChannel().getMediaProfileID(),
                new QueueElement(frame, frame.length, 2, 6000, null, 0));
        assertTrue(Arrays.equals(frame, (byte[]) bobVideo.await("onVideoChannelTrackDataReceived", replay)[3]));
    }

    @Test
    public void backFromTheShareScreenTheSlotsChannelIsInFront() throws Exception {
        // backing out without sharing, then after a share ended
        for (boolean shares : new boolean[] {false, true}) {
            main.findViewById(R.id.btn_send_video).performClick();
            View start = ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_video_sharing);
            // The start entry must be enabled in each pass, including after the first back-out.
            assertTrue(start.isEnabled());
            start.performClick();
            VideoShareActivity share = StandIn.follow(main, VideoShareActivity.class);
            ImageView button = share.findViewById(R.id.img_video_play);
            if (shares) {
                button.performClick();
                int videoId = (Integer) bobTeamEvents.await("onVideoShared", bobTeam, "alice@ptt.example", "Alice")[4];
                // The second tap stops the share that was just started.
                button.performClick();
                bobTeamEvents.await("onVideoUnshared", bobTeam, "alice@ptt.example", "Alice", videoId);
                await(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.video_share_start_n);
            }
            // back, in Android's order: the screen pauses, the main screen has its result, the screen is destroyed
            share.onBackPressed();
            // The calls follow Android's order, so the main screen gets the result while the share
            // screen is paused but not yet stopped or destroyed.
            new Instrumentation().callActivityOnPause(share);
            shadowOf(main).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
            new Instrumentation().callActivityOnStop(share);
            new Instrumentation().callActivityOnDestroy(share);
            // the talk button takes the lock in the slot's channel
            TalkTest.touch(main.findViewById(R.id.btn_cover_lock), MotionEvent.ACTION_DOWN);
            bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
            TalkTest.touch(main.findViewById(R.id.btn_cover_lock), MotionEvent.ACTION_UP);
            bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example");
        }
        // and the video share list's "Start now" is on
        main.findViewById(R.id.btn_send_video).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_video_sharing).isEnabled());
    }

    @Test
    public void aShareLastsPastTheReadTimeoutAndIsUnsharedWhenItsSessionEnds() throws Exception {
        main.findViewById(R.id.btn_send_video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_video_sharing).performClick();
        StandIn.follow(main, VideoShareActivity.class).findViewById(R.id.img_video_play).performClick();
        int videoId = (Integer) bobTeamEvents.await("onVideoShared", bobTeam, "alice@ptt.example", "Alice")[4];
        Recorder bobVideo = new Recorder();
        VideoChannel player = bob.openVideoPlayerChannel(videoId, bobVideo.as(VideoChannelEvent.class));
        player.startStream();
        bobVideo.await("onVideoChannelStreamStarted", player);
        // past the sessions' 10 s read timeout, nothing read since he joined: her frame still reaches him
        Thread.sleep(11000);
        VideoChannel camera = PTTRepository2.getInstance().getVideoController().getChannel();
        byte[] frame = {0, 0, 0, 1, 0x09, (byte) 0xf0};
        AppLogger.getInstance(main).onEncoded(camera.getMediaProfileID(), new QueueElement(frame, frame.length, 2, 3000, null, 0));
        assertTrue(Arrays.equals(frame, (byte[]) bobVideo.await("onVideoChannelTrackDataReceived", player)[3]));
        // her session ends (its connection drops): the share is withdrawn from the channel
        Method session = camera.getClass().getDeclaredMethod("getSession");
        session.setAccessible(true);
        AppLogger.getInstance(main).getNetworkController().closeSession((TcpClient) session.invoke(camera));
        bobTeamEvents.await("onVideoUnshared", bobTeam, "alice@ptt.example", "Alice", videoId);
    }

    /** Bob's encoder's output: the test stream's parameter sets (marked as the encoder marks them), then its frames. */
    private void sendStream(VideoChannel camera) throws Exception {
        // Only packet 0 gets 1 as the fifth argument, the mark for parameter sets. The fourth
        // argument grows by 66 from 3000 (packet 3 gets 3198), and the last argument is the
        // packet's index.
        java.util.List<byte[]> packets = H264DecoderTest.packets();
        for (int i = 0; i < packets.size(); i++)
            AppLogger.getInstance(StandIn.bobApplication).onEncoded(camera.getMediaProfileID(),
                    new QueueElement(packets.get(i), packets.get(i).length, 0, 3000 + 66 * i, i == 0 ? 1 : null, i));
    }

    @Test
    public void bobsSharedVideoIsListedPlaysIsRecordedAndEnds() throws Exception {
        Recorder bobVideo = new Recorder();
        // Bob creates a camera channel, waits for it to exist, starts its stream, and only then
        // shares it in channel 1001 by its id.
        VideoChannel camera = bob.openVideoAnnouncerChannel(bobVideo.as(VideoChannelEvent.class));
        camera.createChannel("Camera");
        bobVideo.await("onVideoChannelCreated", camera);
        camera.startStream();
        bobTeam.shareVideo(camera.getChannelID());

        // the share's badge; the video share list has it, and picking it plays it on the main screen
        await(() -> main.findViewById(R.id.video_share_new_badge).getVisibility() == View.VISIBLE);
        // and its notice, which names him
        NotificationManager notices = main.getSystemService(NotificationManager.class);
        // await returns the first non-null result. On each poll, any pending service start is
        // first handed to the app's service through StandIn, then notice id 3 is looked up.
        Notification shared = await(() -> {
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
                StandIn.startService(service);
            return shadowOf(notices).getNotification(3);
        });
        // The notice's text must start with Bob's name in brackets.
        assertTrue(shared.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("[Bob]"));
        // The app's controller for Bob's share is keyed by channel 1001.
        VideoChannelController player = (VideoChannelController) PTTRepository2.getInstance().getVideoControllers().get(1001);
        main.findViewById(R.id.btn_send_video).performClick();
        ListView shares = ShadowDialog.getLatestDialog().findViewById(R.id.list_select_video);
        // Exactly one share is listed, so position 0 is Bob's.
        assertEquals(1, shares.getAdapter().getCount());
        shares.performItemClick(null, 0, 0);
        await(player::isVideoShareOpen);

        // his camera's frames (a 64x48 H.264 stream), once her player has joined, are decoded and
        // drawn on her screen
        VideoView shown = PTTRepository2.getInstance().getVideoView();
        // The stream is resent on every poll, since frames reach her only once her player has
        // joined. The wait ends when the first child's renderer reports the stream's 64-pixel
        // width.
        await(() -> {
            sendStream(camera);
            return shown.getChildCount() > 0 && ((GLVideoView) shown.getChildAt(0)).getRenderer().getVideoWidth() == 64;
        });

        // her record button keeps it: started, then saved as an MP4 file
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        main.findViewById(R.id.img_ver_rec).performClick();
        await(player::isStreaming);
        // Recording counts as under way once the recorder exists and its file is non-empty, and
        // frames keep coming meanwhile.
        await(() -> {
            sendStream(camera);
            return player.getShareRecorder() != null && new File(player.getFilePath()).length() > 0;
        });
        main.findViewById(R.id.img_ver_rec).performClick();
        String saved = main.getString(R.string.VideoRecordingCompleted1) + "\n" + main.getString(R.string.VideoRecordingCompleted2);
        // The saved dialog's title is the two completion strings joined by a newline.
        await(() -> {
            TextView told = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
            return told != null && saved.equals(told.getText().toString());
        });
        // After the save, the player no longer reports streaming.
        assertTrue(!player.isStreaming());

        // he ends it: it leaves her list
        bobTeam.unshareVideo(camera.getChannelID());
        // Once he unshares, the controller under 1001 is removed.
        await(() -> PTTRepository2.getInstance().getVideoControllers().get(1001) == null);
    }

    /** Bob's camera's events in bobsSecondSharePlays. */
    private final Recorder bobVideo = new Recorder();

    /** Bob's second video (id 2: his first took 1), shared and played on Alice's main screen, its frames drawn; her player. */
    private VideoChannelController bobsSecondSharePlays(VideoChannel[] camera) throws Exception {
        // Two cameras are created in turn, with the first closed before the second opens, so the
        // second gets id 2; the assert below checks this.
        for (int video = 1; video <= 2; video++) {
            if (camera[0] != null)
                bob.closeVideoChannel(camera[0]);
            camera[0] = bob.openVideoAnnouncerChannel(bobVideo.as(VideoChannelEvent.class));
            camera[0].createChannel("Camera");
            bobVideo.await("onVideoChannelCreated", camera[0]);
        }
        assertEquals(2, camera[0].getChannelID());
        camera[0].startStream();
        bobTeam.shareVideo(camera[0].getChannelID());
        // The controller appears once his share reaches Alice's app, and await returns it.
        VideoChannelController player = await(() -> (VideoChannelController) PTTRepository2.getInstance().getVideoControllers().get(1001));
        main.findViewById(R.id.btn_send_video).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_select_video)).performItemClick(null, 0, 0);
        VideoView shown = PTTRepository2.getInstance().getVideoView();
        await(() -> {
            sendStream(camera[0]);
            return shown.getChildCount() > 0 && ((GLVideoView) shown.getChildAt(0)).getRenderer().getVideoWidth() == 64;
        });
        // Granted here for the record tests that use this helper, before their first record tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        return player;
    }

    @Test
    public void bobsShareShowsInTheMainScreensPanelUntilItEnds() throws Exception {
        VideoChannel[] camera = new VideoChannel[1];
        bobsSecondSharePlays(camera);
        // the panel shows his picture, with the stop image and its button on
        ImageView state = main.findViewById(R.id.img_ver_play);
        await(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.video_ver_stop_n);
        // Both must hold: the share's surface is shown and the play button is enabled.
        assertTrue(main.findViewById(R.id.surface_play_share_video).isShown() && main.findViewById(R.id.img_video_play).isEnabled());
        // his stream ends: the idle image
        bob.closeVideoChannel(camera[0]);
        await(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.video_ver_play_n);
    }

    @Test
    public void thePanelsButtonStopsAPlayingShareAndPlaysItAgain() throws Exception {
        VideoChannel[] camera = new VideoChannel[1];
        bobsSecondSharePlays(camera);
        // The last argument is his viewer count, which is 1 once Alice's player joins.
        bobVideo.await("onVideoChannelJoined", camera[0], "alice@ptt.example", "Alice", 1);
        // a tap stops it: the idle image, he counts no viewer; a second tap plays it again
        main.findViewById(R.id.img_video_play).performClick();
        // Her stop leaves him with 0 viewers.
        bobVideo.await("onVideoChannelLeaved", camera[0], "alice@ptt.example", "Alice", 0);
        ImageView state = main.findViewById(R.id.img_ver_play);
        await(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.video_ver_play_n);
        main.findViewById(R.id.img_video_play).performClick();
        // The second tap rejoins, and the count goes back to 1.
        bobVideo.await("onVideoChannelJoined", camera[0], "alice@ptt.example", "Alice", 1);
    }

    @Test
    public void theFullScreenPlayersPlayOpensNoSecondSession() throws Exception {
        VideoChannel[] camera = new VideoChannel[1];
        bobsSecondSharePlays(camera);
        bobVideo.await("onVideoChannelJoined", camera[0], "alice@ptt.example", "Alice", 1);
        // maximized: Play, then Stop ends her one session, and he counts no viewer
        main.findViewById(R.id.img_video_maximize).performClick();
        VideoShareActivity player = StandIn.follow(main, VideoShareActivity.class);
        ImageView play = player.findViewById(R.id.img_video_play);
        play.performClick();
        // The stop image must show before the second tap, which stops the play.
        await(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.video_stop_n);
        play.performClick();
        // A count of 0 after a single stop means Play left only the one session.
        bobVideo.await("onVideoChannelLeaved", camera[0], "alice@ptt.example", "Alice", 0);
    }

    @Test
    public void bobsSecondShareIsRecordedWithItsKeyFrames() throws Exception {
        VideoChannel[] camera = new VideoChannel[1];
        VideoChannelController player = bobsSecondSharePlays(camera);
        main.findViewById(R.id.img_ver_rec).performClick();
        await(player::isStreaming);
        // The path is read once recording runs, and frames are fed until that file has data.
        File file = new File(player.getFilePath());
        await(() -> {
            sendStream(camera[0]);
            return file.length() > 0;
        });
        main.findViewById(R.id.img_ver_rec).performClick();
        String saved = main.getString(R.string.VideoRecordingCompleted1) + "\n" + main.getString(R.string.VideoRecordingCompleted2);
        await(() -> {
            TextView told = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
            return told != null && saved.equals(told.getText().toString());
        });
        // the video kept in the phone's videos: its frames, the key frames (not all of them) marked as such
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        byte[] mp4;
        // The query's first row is taken as the saved recording, and its bytes are read through
        // its content URI.
        try (Cursor kept = main.getContentResolver().query(videos, new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
            assertTrue(kept.moveToFirst());
            mp4 = main.getContentResolver().openInputStream(ContentUris.withAppendedId(videos, kept.getLong(0))).readAllBytes();
        }
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
        String boxes = new String(mp4, StandardCharsets.ISO_8859_1);
        // In the MP4 box layout, 'stsz' is followed by 4 bytes of version and flags and 4 bytes of
        // sample size, so its sample count sits at +12. 'stss' has only version and flags before
        // its entry count, which sits at +8.
        int frames = ByteBuffer.wrap(mp4, boxes.indexOf("stsz") + 12, 4).getInt(), keyFrames = ByteBuffer.wrap(mp4, boxes.indexOf("stss") + 8, 4).getInt();
        // Some frames, but not all, must be sync samples: more than zero and fewer than the sample
        // count.
        assertTrue(boxes.contains("stss") && 0 < keyFrames && keyFrames < frames);
    }

    @Test
    public void recordingsStoppedWhileFramesStreamEachEndCleanly() throws Exception {
        VideoChannel[] camera = new VideoChannel[1];
        VideoChannelController player = bobsSecondSharePlays(camera);
        // her muxer writes slowly (as a busy phone's), so that a close coming during a write is seen
        AtomicBoolean writing = new AtomicBoolean(), overlapped = new AtomicBoolean();
        // muxer is a private field declared on ChannelMember, so it is replaced on this player by
        // reflection.
        Field muxer = ChannelMember.class.getDeclaredField("muxer");
        muxer.setAccessible(true);
        muxer.set(player, new MP4Muxer() {
            @Override
            public int writeVideoFrame(int flag, byte[] frame, int off, int len) {
                // writing is true only while a write is running, and the 5 ms sleep widens that
                // window.
                writing.set(true);
                try {
                    Thread.sleep(5);
                    return super.writeVideoFrame(flag, frame, off, len);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    writing.set(false);
                }
            }

            @Override
            public int close() {
                // compareAndSet from false keeps the flag true once any close has found a write in
                // progress.
                overlapped.compareAndSet(false, writing.get());
                return super.close();
            }
        });
        AtomicBoolean streaming = new AtomicBoolean(true);
        // Frames are sent from their own thread every 20 ms, so the record taps happen while
        // writes are going on.
        Thread frames = new Thread(() -> {
            while (streaming.get()) {
                try {
                    sendStream(camera[0]);
                    Thread.sleep(20);
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so a failure ends the thread
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        frames.start();
        // her record button, again and again, while his frames stream: each recording is saved
        String saved = main.getString(R.string.VideoRecordingCompleted1) + "\n" + main.getString(R.string.VideoRecordingCompleted2);
        // Five start-and-stop cycles, each checking that its own file gets data.
        for (int recording = 0; recording < 5; recording++) {
            main.findViewById(R.id.img_ver_rec).performClick();
            await(player::isStreaming);
            File file = new File(player.getFilePath());
            await(() -> file.length() > 0);
            // The previous dialog is kept so the wait requires a new one rather than the last
            // recording's.
            Dialog before = ShadowDialog.getLatestDialog();
            main.findViewById(R.id.img_ver_rec).performClick();
            await(() -> {
                TextView told = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
                return ShadowDialog.getLatestDialog() != before && told != null && saved.equals(told.getText().toString());
            });
        }
        // The frame thread is stopped and joined before the flag is checked, so no write is still
        // running.
        streaming.set(false);
        frames.join();
        assertTrue("a recording closed during a frame's write", !overlapped.get());
    }

    @Test
    public void bobsVideoTalkShowsWhereAliceReceivesVideo() throws Exception {
        // Alice receives video, as the video PTT settings' row sets it
        ListView rows = Robolectric.buildActivity(VideoPTTActivity.class).setup().get().findViewById(R.id.video_ptt_list_view);
        // Row 5 is the setting under which Alice receives video.
        rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);

        // Bob talks with video (his lock's profile has the video bits): his encoder's JPEG frames
        bobTeam.setLockMediaProfile(0x11111031);
        // The lock uses the profile set just above, and Bob's channel must see him take it.
        bobTeam.lockNormalChannel();
        bobTeamEvents.await("onLocked", bobTeam, 0, "bob@ptt.example", "Bob");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        VideoView shown = main.findViewById(R.id.surface_play_video);
        await(() -> {
            // His JPEG is resent on every poll until her video view's renderer reports its
            // 64-pixel width; 4128 is passed to onEncoded as the profile id.
            AppLogger.getInstance(StandIn.bobApplication).onEncoded(4128, new QueueElement(jpeg.toByteArray(), jpeg.size(), 0, 3000, null, 0));
            return shown.getChildCount() > 0 && ((GLVideoView) shown.getChildAt(0)).getRenderer().getVideoWidth() == 64;
        });
        // He releases the lock at the end.
        bobTeam.unlockNormalChannel();
    }
}
