package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
import java.util.Arrays;

import app.channel.AppLogger;
import app.channel.PttSessionTest.Recorder;
import app.matrix.GLVideoView;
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

    @Override
    protected void beforeSignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void theVideoShareKeyOpensTheShareScreen() throws Exception {
        PttPreferences.getInstance(main).setVideoShareKeycode(KeyEvent.KEYCODE_F4);
        main.onKeyUp(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F4));
        assertTrue(StandIn.follow(main, VideoShareActivity.class).getIntent().getBooleanExtra("Sender", false));
    }

    @Test
    public void theQualityChosenInTheSettingsIsTheCaptures() throws Exception {
        // "Low" in the video share settings
        ListView rows = Robolectric.buildActivity(VideoShareSettingActivity.class).setup().get().findViewById(R.id.video_share_list_view);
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
        int videoId = (Integer) bobTeamEvents.await("onVideoShared", bobTeam, "alice@ptt.example", "Alice")[4];

        // Bob plays it: her encoder's frames reach him
        Recorder bobVideo = new Recorder();
        VideoChannel player = bob.openVideoPlayerChannel(videoId, bobVideo.as(VideoChannelEvent.class));
        player.startStream();
        bobVideo.await("onVideoChannelStreamStarted", player);
        // her screen's viewers list has him
        TextView viewers = share.findViewById(R.id.txt_user_count_badge);
        await(() -> "1".contentEquals(viewers.getText()));
        byte[] frame = {0, 0, 0, 1, 0x09, (byte) 0xf0};
        AppLogger.getInstance(main).onEncoded(PTTRepository2.getInstance().getVideoController().getChannel().getMediaProfileID(),
                new QueueElement(frame, frame.length, 2, 3000, null, 0));
        assertTrue(Arrays.equals(frame, (byte[]) bobVideo.await("onVideoChannelTrackDataReceived", player)[3]));

        // the screen's chat: his message shows over the video, hers reaches him
        share.findViewById(R.id.img_video_chat).performClick();
        ListView chat = share.findViewById(R.id.list_video_chat);
        await(() -> chat.getAdapter() != null);
        int before = chat.getAdapter().getCount();
        bobTeam.sendPublicMessage("Seen it");
        await(() -> chat.getAdapter().getCount() > before);
        ((EditText) share.findViewById(R.id.edit_video_chat)).setText("Thanks");
        share.findViewById(R.id.btn_send_text).performClick();
        bobTeamEvents.await("onPublicMessageReceived", bobTeam, "alice@ptt.example", "Alice", "Thanks");

        // her button again: the share ends, which he hears
        share.findViewById(R.id.img_video_play).performClick();
        bobTeamEvents.await("onVideoUnshared", bobTeam, "alice@ptt.example", "Alice", videoId);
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
        java.util.List<byte[]> packets = H264DecoderTest.packets();
        for (int i = 0; i < packets.size(); i++)
            AppLogger.getInstance(StandIn.bobApplication).onEncoded(camera.getMediaProfileID(),
                    new QueueElement(packets.get(i), packets.get(i).length, 0, 3000 + 66 * i, i == 0 ? 1 : null, i));
    }

    @Test
    public void bobsSharedVideoIsListedPlaysIsRecordedAndEnds() throws Exception {
        Recorder bobVideo = new Recorder();
        VideoChannel camera = bob.openVideoAnnouncerChannel(bobVideo.as(VideoChannelEvent.class));
        camera.createChannel("Camera");
        bobVideo.await("onVideoChannelCreated", camera);
        camera.startStream();
        bobTeam.shareVideo(camera.getChannelID());

        // the share's badge; the video share list has it, and picking it plays it on the main screen
        await(() -> main.findViewById(R.id.video_share_new_badge).getVisibility() == View.VISIBLE);
        // and its notice, which names him
        NotificationManager notices = main.getSystemService(NotificationManager.class);
        Notification shared = await(() -> {
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
                StandIn.startService(service);
            return shadowOf(notices).getNotification(3);
        });
        assertTrue(shared.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("[Bob]"));
        VideoChannelController player = (VideoChannelController) PTTRepository2.getInstance().getVideoControllers().get(1001);
        main.findViewById(R.id.btn_send_video).performClick();
        ListView shares = ShadowDialog.getLatestDialog().findViewById(R.id.list_select_video);
        assertEquals(1, shares.getAdapter().getCount());
        shares.performItemClick(null, 0, 0);
        await(player::isVideoShareOpen);

        // his camera's frames (a 64x48 H.264 stream), once her player has joined, are decoded and
        // drawn on her screen
        VideoView shown = PTTRepository2.getInstance().getVideoView();
        await(() -> {
            sendStream(camera);
            return shown.getChildCount() > 0 && ((GLVideoView) shown.getChildAt(0)).getRenderer().getVideoWidth() == 64;
        });

        // her record button keeps it: started, then saved as an MP4 file
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        main.findViewById(R.id.img_ver_rec).performClick();
        await(player::isStreaming);
        await(() -> {
            sendStream(camera);
            return player.getShareRecorder() != null && new File(player.getFilePath()).length() > 0;
        });
        main.findViewById(R.id.img_ver_rec).performClick();
        String saved = main.getString(R.string.VideoRecordingCompleted1) + "\n" + main.getString(R.string.VideoRecordingCompleted2);
        await(() -> {
            TextView told = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
            return told != null && saved.equals(told.getText().toString());
        });
        assertTrue(!player.isStreaming());

        // he ends it: it leaves her list
        bobTeam.unshareVideo(camera.getChannelID());
        await(() -> PTTRepository2.getInstance().getVideoControllers().get(1001) == null);
    }

    @Test
    public void bobsVideoTalkShowsWhereAliceReceivesVideo() throws Exception {
        // Alice receives video, as the video PTT settings' row sets it
        ListView rows = Robolectric.buildActivity(VideoPTTActivity.class).setup().get().findViewById(R.id.video_ptt_list_view);
        rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);

        // Bob talks with video (his lock's profile has the video bits): his encoder's JPEG frames
        bobTeam.setLockMediaProfile(0x11111031);
        bobTeam.lockNormalChannel();
        bobTeamEvents.await("onLocked", bobTeam, 0, "bob@ptt.example", "Bob");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        VideoView shown = main.findViewById(R.id.surface_play_video);
        await(() -> {
            AppLogger.getInstance(StandIn.bobApplication).onEncoded(4128, new QueueElement(jpeg.toByteArray(), jpeg.size(), 0, 3000, null, 0));
            return shown.getChildCount() > 0 && ((GLVideoView) shown.getChildAt(0)).getRenderer().getVideoWidth() == 64;
        });
        bobTeam.unlockNormalChannel();
    }
}
