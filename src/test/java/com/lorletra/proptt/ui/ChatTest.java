package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.multipleimageselect.models.Image;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.channel.PttSessionTest.Recorder;
import app.channel.AppLogger;
import app.model.OneToOneChat;
import app.model.ProPttClient;
import app.model.SettingsStore;
import app.model2.PTTRepository2;

/**
 * Chat from the main screen's chat button: Alice signs in from the launcher against the server
 * stand-in and joins channel 1001; Bob is a second SDK client in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends TeamTest {

    @Override
    protected void beforeSignIn() {
        // Reading images and both location permissions are granted here, for the album, location
        // and map flows in these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Opens the chat screen from the main screen's chat button and returns it.
     */
    private ChatActivity openChat() {
        main.findViewById(R.id.btn_chat).performClick();
        return follow(main, ChatActivity.class);
    }

    /** The column's values in the cursor's rows. */
    private static java.util.List<String> values(Cursor cursor, String column) {
        // Reads the column from every remaining row and closes the cursor, so each call needs a
        // fresh cursor and the one passed in can't be read again.
        java.util.List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        cursor.close();
        return values;
    }

    /** A photo piece as the app sends one: 1, 1, number, page 1 of 1, 2, 0, 0, 0, then the JPEG. */
    private static byte[] photoPiece(int number) {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank 16-by-16 bitmap compressed as JPEG at quality 80 is the picture body.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        java.io.ByteArrayOutputStream piece = new java.io.ByteArrayOutputStream();
        // The 12-byte header carries the number in its fourth byte as one byte: 7 gives 1, 1, 0,
        // 7, 0, 1, 0, 1, 2, 0, 0, 0, and a number above 127 would wrap to a negative byte.
        piece.write(new byte[] {1, 1, 0, (byte) number, 0, 1, 0, 1, 2, 0, 0, 0}, 0, 12);
        piece.write(jpeg.toByteArray(), 0, jpeg.size());
        return piece.toByteArray();
    }

    /** The first link a view (or one of its children) shows, or null. */
    private static android.text.style.ClickableSpan linkIn(View view) {
        // Depth-first: a TextView's own spans are checked before its children, and the first
        // ClickableSpan found anywhere is returned.
        if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) view).getText();
            android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
            if (links.length > 0)
                return links[0];
        }
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.text.style.ClickableSpan link = linkIn(((android.view.ViewGroup) view).getChildAt(i));
                if (link != null)
                    return link;
            }
        return null;
    }

    /** The texts a view shows, its children's included. */
    private static String texts(View view) {
        // Joins the texts depth-first with newlines, empty strings included for views without
        // text, so callers test with contains rather than equality.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.append('\n').append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    @Test
    public void channelChatDoublesTypedBracesAndTheReceiverReadsThemBack() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("meet at {gate}");
        // Alice types "meet at {gate}" and sends it to the channel.
        chat.findViewById(R.id.btn_send_text).performClick();
        // the message format, in which a location travels in braces
        String sent = (String) bobTeamEvents.await("onPublicMessageReceived", bobTeam, "alice@ptt.example")[4];
        // Only the opening brace is doubled; the closing one goes out as typed.
        assertEquals("meet at {{gate}", sent);

        // Bob's, with a typed brace that looks like a location: read as typed
        bobTeam.sendPublicMessage(sent + " {{10,1:2,x}");
        // Alice stores Bob's text with each doubled opening brace back to one, so "{{10,1:2,x}" is
        // kept as typed and not read as a location.
        await(() -> values(team.queryChatCursor(), "KEY_MESSAGE").contains("meet at {gate} {10,1:2,x}"));
        // and to Alice alone
        bob.sendPrivateMessage("alice@ptt.example", "ok {{1}");
        // Bob's private message creates Alice's room, keyed by his id; await polls until it
        // exists.
        OneToOneChat room = await(() -> PTTRepository2.getInstance().getOneToOneChats().get("bob@ptt.example"));
        await(() -> values(room.getRecentMessages(10), "KEY_MESSAGE").contains("ok {1}"));
    }

    @Test
    public void oneToOneRoomsStayAfterSigningInAgain() throws Exception {
        bob.sendPrivateMessage("alice@ptt.example", "hello alice");
        OneToOneChat room = await(() -> PTTRepository2.getInstance().getOneToOneChats().get("bob@ptt.example"));
        room.sendMessage("hello bob");
        // Index 3 of onPrivateMessageReceived is the text Alice's room sent.
        assertEquals("hello bob", bobEvents.await("onPrivateMessageReceived", "alice@ptt.example")[3]);

        // signed out, then in again through the service: the room is listed with its messages
        ProPttClient.getInstance2(main).disconnect(true);
        // Waits for the main connection to drop before StandIn.reset, so no old session is still
        // running when the state is rebuilt.
        await(() -> !AppLogger.getInstance(main).getNetworkController().isMainConnected());
        StandIn.reset();
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        // The new repository gets only the user id and the app key (the SHA-512 of the password),
        // so the room has to come back through the sign-in.
        repository.getSessionRepository().setUserId("alice@ptt.example");
        repository.getSessionRepository().setAppKey(Util.sha512("alice-pass"));
        // the app's start makes its REST client, which sets the server the rows name
        SettingsStore.getInstance(main);
        // A start command on a newly built service signs in with those stored values; the room
        // then returns with Bob's first message.
        Robolectric.buildService(PTTService.class).create().startCommand(0, 1);
        OneToOneChat again = await(() -> repository.getOneToOneChats().get("bob@ptt.example"));
        assertTrue(values(again.getRecentMessages(10), "KEY_MESSAGE").contains("hello alice"));
    }

    /** Back to the room list, Bob writes to Alice, and his new room is opened. */
    private void openBobsRoom(ChatActivity chat) throws Exception {
        // Back to the room list, Bob's message creates a one-to-one room, and the first
        // OneToOneChat item in the adapter is found and clicked by position.
        chat.findViewById(R.id.layout_back).performClick();
        ListView rooms = chat.findViewById(R.id.list_chatrooms);
        bob.sendPrivateMessage("alice@ptt.example", "hello alice");
        int room = await(() -> {
            for (int i = 0; i < rooms.getAdapter().getCount(); i++)
                if (rooms.getAdapter().getItem(i) instanceof OneToOneChat)
                    return i;
            return null;
        });
        rooms.performItemClick(null, room, 0);
    }

    @Test
    public void aNewRoomListsAndTheOpenRoomShowsNewRowsAtOnce() throws Exception {
        ChatActivity chat = openChat();
        openBobsRoom(chat);
        ListView rows = chat.findViewById(R.id.list_chat);
        // The row count is taken first, so one more row after Bob's message and two after Alice's
        // own send show the open room refreshing both ways.
        int shown = rows.getAdapter().getCount();
        bob.sendPrivateMessage("alice@ptt.example", "still there?");
        await(() -> rows.getAdapter().getCount() == shown + 1);
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("yes");
        chat.findViewById(R.id.btn_send_text).performClick();
        await(() -> rows.getAdapter().getCount() == shown + 2);
    }

    @Test
    public void pickedPhotosAllGoOutAndAOneToOnePhotoIsStored() throws Exception {
        ChatActivity chat = openChat();
        ArrayList<Image> picked = new ArrayList<>();
        // Two 32-by-32 JPEGs are written to the cache and wrapped as picked Image entries.
        for (int i = 0; i < 2; i++) {
            File file = new File(chat.getCacheDir(), "pick" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            picked.add(new Image(i, file.getName(), file.getPath(), true));
        }
        chat.findViewById(R.id.album_layout).performClick();
        // The album screen is never run; its result is fed back with the picked list under the
        // "images" extra.
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        // One custom message per picked photo reaches Bob's channel client, hence two awaits.
        bobTeamEvents.await("onPublicCustomMessageReceived", bobTeam, "alice@ptt.example");
        bobTeamEvents.await("onPublicCustomMessageReceived", bobTeam, "alice@ptt.example");

        // and one taken with the camera, which writes it where the chat asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A resolvable camera activity is registered for ACTION_IMAGE_CAPTURE so the chat's
        // capture intent has a target.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chat.findViewById(R.id.camera_layout).performClick();
        ShadowActivity.IntentForResult shot;
        do {
            // Started intents are drained until the capture one, skipping any others the click
            // started.
            shot = shadowOf(chat).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction()));
        // The test plays the camera: it writes a JPEG to the Uri the chat put in EXTRA_OUTPUT and
        // returns RESULT_OK with no data, so the chat has to read the picture from that Uri.
        try (OutputStream out = chat.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        bobTeamEvents.await("onPublicCustomMessageReceived", bobTeam, "alice@ptt.example");

        // Bob's photo to Alice alone lands in their room as a received picture
        byte[] piece = photoPiece(7);
        // The piece from photoPiece(7) is sent to Alice alone with its full length.
        bob.sendPrivateCustomMessage("alice@ptt.example", piece, piece.length);
        OneToOneChat room = await(() -> PTTRepository2.getInstance().getOneToOneChats().get("bob@ptt.example"));
        // Polls until the room holds a row of cell type "10".
        await(() -> values(room.getRecentMessages(10), "KEY_CELL_TYPE").contains("10"));
        // Every stored image path must name an existing file; null or empty paths pass.
        for (String image : values(room.getRecentMessages(10), "KEY_IMAGE"))
            assertTrue(image == null || image.isEmpty() || new File(image).exists());
    }

    @Test
    public void sentLocationIsStoredAsALocationRow() throws Exception {
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        // The GPS last known location is set to 37.5, 127.0 before the chat opens.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatActivity chat = openChat();
        chat.findViewById(R.id.location_layout).performClick();
        SendLocationActivity send = follow(chat, SendLocationActivity.class);
        send.findViewById(R.id.btn_send_location).performClick();
        // The chat's request to the location screen is taken and answered with the result code and
        // intent SendLocationActivity set.
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(asked, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        String sent = (String) bobTeamEvents.await("onPublicMessageReceived", bobTeam, "alice@ptt.example")[4];
        // The sent text must carry "{10,37.5:127.0,"; the whole text is the failure message.
        assertTrue(sent, sent.contains("{10,37.5:127.0,"));

        // the same from Bob: Alice stores it as he does, a location row that opens the map
        bobTeam.sendPublicMessage(sent);
        // Alice stores the point in KEY_LOCATION ending in "/37.5|127.0", and no stored text keeps
        // the raw "{10," form.
        await(() -> values(team.queryChatCursor(), "KEY_LOCATION").stream().anyMatch(at -> at != null && at.endsWith("/37.5|127.0")));
        assertTrue(values(team.queryChatCursor(), "KEY_MESSAGE").stream().noneMatch(text -> text != null && text.contains("{10,")));
        // its link opens the map at the point
        ListView rows = chat.findViewById(R.id.list_chat);
        // Draws each row until one holds a ClickableSpan, the location link.
        android.text.style.ClickableSpan link = await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                android.text.style.ClickableSpan found = linkIn(rows.getAdapter().getView(i, null, rows));
                if (found != null)
                    return found;
            }
            return null;
        });
        link.onClick(rows);
        // The MapActivity followed from main gets the point as "37.5|127.0" under the "location"
        // extra.
        assertEquals("37.5|127.0", follow(main, MapActivity.class).getIntent().getStringExtra("location"));
    }

    @Test
    public void sharedFilesGoUpAndDownAndOpen() throws Exception {
        ChatActivity chat = openChat();
        File plan = new File(chat.getCacheDir(), "plan.txt");
        Files.write(plan.toPath(), "route A".getBytes(StandardCharsets.UTF_8));
        chat.findViewById(R.id.file_layout).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The file picker's result is a file Uri to the plan in the cache.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        // The bound service is started after the pick; the share then reaches Bob's channel
        // client.
        StandIn.startService(service);
        // Bob hears of it and fetches it from the file server
        Object[] shared = bobTeamEvents.await("onFileShared", bobTeam, "alice@ptt.example");
        // Bob fetches into a folder of his own, with the values at indexes 4 and 6 of the
        // onFileShared event passed to openFileReceiverChannel.
        File bobFolder = new File(chat.getCacheDir(), "bob");
        bobFolder.mkdirs();
        Recorder fetch = new Recorder();
        bob.openFileReceiverChannel((Integer) shared[4], bobFolder.getPath(), "plan.txt", (Long) shared[6],
                fetch.as(FileChannelEvent.class)).startStream();
        fetch.await("onFileChannelStreamCompleted");
        assertEquals("route A", new String(Files.readAllBytes(new File(bobFolder, "plan.txt").toPath()), StandardCharsets.UTF_8));
        // Polls until one stored row has file status "30" after the transfer.
        await(() -> values(team.queryChatCursor(), "KEY_FILE_STATUS").contains("30"));

        // Bob shares one: Alice's received row, fetched as the row's download button asks, opens
        File map = new File(chat.getCacheDir(), "map.txt");
        Files.write(map.toPath(), "north gate".getBytes(StandardCharsets.UTF_8));
        Recorder send = new Recorder();
        FileChannel upload = bob.openFileSenderChannel(send.as(FileChannelEvent.class));
        // The sender channel is created from JSON naming the file and its folder; the id
        // onFileChannelCreated reports is what shareFile announces.
        upload.createChannel("{\"FileID\":1001,\"FileName\":\"map.txt\",\"FilePath\":\"" + map.getParent() + "\"}");
        int fileId = (Integer) send.await("onFileChannelCreated")[2];
        bobTeam.shareFile(fileId, map.getPath(), map.length());
        upload.startStream();
        // Polls until a row of cell type "16" is stored.
        await(() -> values(team.queryChatCursor(), "KEY_CELL_TYPE").contains("16"));
        // The loop below has an empty body: it only moves the cursor to the first row of cell type
        // 16, which the await above makes sure exists.
        Cursor row = team.queryChatCursor();
        while (row.moveToNext() && row.getInt(row.getColumnIndex("KEY_CELL_TYPE")) != 16) ;
        // Column 0 of that row is read as the message id for the download.
        long id = row.getLong(0);
        String folder = row.getString(row.getColumnIndex("KEY_FILE_PATH"));
        row.close();
        // The download is asked of PTTService directly, with the extras the row's button sends:
        // the file's name, the row's folder, the size, the file channel id, channel 1001 and the
        // row's id.
        chat.startService(new Intent(chat, PTTService.class).setAction("action.file.download").putExtra("FileName", "map.txt")
                .putExtra("FilePath", folder).putExtra("FileSize", map.length()).putExtra("FileChannelId", fileId)
                .putExtra("ChannelID", 1001).putExtra("MessageID", id));
        StandIn.startService(service);
        File fetched = new File(folder, "map.txt");
        // Done when the file exists and two rows have status "30": Alice's upload and this
        // download.
        await(() -> fetched.exists() && values(team.queryChatCursor(), "KEY_FILE_STATUS").stream().filter("30"::equals).count() == 2);
        assertEquals("north gate", new String(Files.readAllBytes(fetched.toPath()), StandardCharsets.UTF_8));
        // action.file.view on the fetched path starts a viewer; started activities are drained
        // until an ACTION_VIEW intent, whose type must be text/plain for the .txt file.
        chat.startService(new Intent(chat, PTTService.class).setAction("action.file.view").putExtra("FilePath", fetched.getPath()));
        StandIn.startService(service);
        Intent opened;
        do {
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(opened.getAction()));
        assertEquals("text/plain", opened.getType());
    }

    @Test
    public void receivedPhotosOpenInTheViewerSwipeAndSave() throws Exception {
        for (int number = 1; number <= 2; number++) {
            byte[] piece = photoPiece(number);
            // Bob sends two photo pieces, numbered 1 and 2, to the channel.
            bobTeam.sendPubliceCustomMessage(piece, piece.length);
        }
        // Both are stored as rows of cell type "10" before the chat opens.
        await(() -> values(team.queryChatCursor(), "KEY_CELL_TYPE").stream().filter("10"::equals).count() == 2);
        ChatActivity chat = openChat();
        ListView rows = chat.findViewById(R.id.list_chat);
        // The first drawn row whose img_gallery has a click listener is the picture to open.
        View picture = await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows).findViewById(R.id.img_gallery);
                if (row != null && row.hasOnClickListeners())
                    return row;
            }
            return null;
        });
        picture.performClick();
        ChatImageActivity viewer = follow(chat, ChatImageActivity.class);
        ViewPager pager = viewer.findViewById(R.id.image_pager);
        // The viewer pages through both received photos.
        assertEquals(2, pager.getAdapter().getCount());
        // 1 minus the current page flips between pages 0 and 1, so the save acts on the other
        // photo.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        viewer.findViewById(R.id.save).performClick();
        // The completion text is looked for among every text the dialog's window shows.
        await(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(viewer.getString(R.string.ImageSaveComplete)));
    }

    /** Picks a photo from the album, as the album button asks, in the open room. */
    private static void pickPhoto(ChatActivity chat, String name) throws Exception {
        // A 32-by-32 JPEG under that name in the cache is the one photo picked.
        File file = new File(chat.getCacheDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(0, file.getName(), file.getPath(), true));
        chat.findViewById(R.id.album_layout).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
    }

    /** The open room's newest row as drawn, once its view of that id has that visibility. */
    private static View newestRow(ListView rows, int id, int visibility) throws Exception {
        // Redraws the last row on each poll and returns it once the view with that id has the
        // wanted visibility; a row without that view keeps the poll going.
        return await(() -> {
            View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
            return row.findViewById(id) != null && row.findViewById(id).getVisibility() == visibility ? row : null;
        });
    }

    @Test
    public void ownPhotosShowAsSentInTheOpenRoomAndAFailedOneOffersRetry() throws Exception {
        ChatActivity chat = openChat();
        ListView rows = chat.findViewById(R.id.list_chat);
        pickPhoto(chat, "team");
        // The sent photo's loading view turns GONE; its gallery view then opens the viewer.
        newestRow(rows, R.id.loading, View.GONE).findViewById(R.id.gallery).performClick();
        assertEquals(ChatImageActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        // in the room with Bob alone
        openBobsRoom(chat);
        // The same check in the room with Bob alone, opened by openBobsRoom.
        pickPhoto(chat, "bob");
        newestRow(rows, R.id.loading, View.GONE).findViewById(R.id.gallery).performClick();
        assertEquals(ChatImageActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        // with the stand-in gone the next one fails
        server.stop();
        await(() -> !AppLogger.getInstance(main).getNetworkController().isMainConnected());
        pickPhoto(chat, "lost");
        // The failed row shows its fail view, with a retry control that has a click handler.
        View failed = newestRow(rows, R.id.fail, View.VISIBLE);
        assertTrue(failed.findViewById(R.id.retry).getVisibility() == View.VISIBLE && failed.findViewById(R.id.retry).hasOnClickListeners());
    }
}
