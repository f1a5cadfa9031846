package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTClient;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.channel.PttSessionTest.Recorder;
import app.model.ProPttClient;
import app.model2.ConversationState;
import app.model2.PTTRepository2;
import pttserver.PttServer;

/**
 * Friends, from the left drawer: Alice signs in from the launcher against the server stand-in;
 * Bob is a second SDK client with his buddy group.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Started fresh for each test and handed to StandIn.stop in tearDown.
     */
    private PttServer server;
    private ServiceController<PTTService> service;
    /**
     * Reassigned each time Bob signs in again, so tearDown stops the latest client.
     */
    private PTTClient bob;
    private Group bobGroup;
    /**
     * Collects Bob's SDK callbacks; the tests index the returned argument arrays, where position 1
     * is the opened Group and position 3 is a private message's text.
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
        // bob stays null when a test never signs him in, and it is passed to StandIn.stop as it
        // is.
        StandIn.stop(server, bob);
    }

    /**
     * Alice signs in first, then Bob, who opens group 0 and waits for onGroupOpened, so bobGroup
     * holds his buddy group before any request is asked or answered.
     */
    private MainActivity signIn() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        bob = StandIn.signInBob(bobEvents);
        bob.openGroup(0, null);
        bobGroup = (Group) bobEvents.await("onGroupOpened")[1];
        return main;
    }

    /** Bob's status in Alice's friend list (30 a friend), or null. */
    private static Integer bobInFriends() {
        // The map is keyed by the full address, and the ConversationState's unread count carries
        // the friend status here, so a missing key gives null rather than a status.
        ConversationState bob = (ConversationState) PTTRepository2.getInstance().getFriendMap().get("bob@ptt.example");
        return bob == null ? null : bob.getUnreadCount();
    }

    /** Taps Bob, the first of the friends, which opens the friend dialog. */
    private static void openBob(ExpandableListView friends) {
        // Group 0 has to be expanded before its first child has a flat position to click.
        friends.expandGroup(0);
        // The packed position of group 0, child 0 is turned into the flat index that
        // performItemClick needs; with no view passed, only the list's click listener acts and
        // opens the dialog.
        friends.performItemClick(null, friends.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
    }

    @Test
    public void friendRequestIsRefusedOrAcceptedAndTheFriendListed() throws Exception {
        MainActivity main = signIn();
        main.findViewById(R.id.add_friends_button).performClick();
        AddFriendActivity add = follow(main, AddFriendActivity.class);
        // Two rounds: the first request is refused, which must clear Alice's entry so the second
        // search still offers Bob and a new request goes out.
        for (int attempt = 0; attempt < 2; attempt++) {
            ((EditText) add.findViewById(R.id.edit_search_input)).setText("bob");
            add.findViewById(R.id.btn_search_button).performClick();
            ListView found = add.findViewById(R.id.user_search_list_view);
            await(() -> found.getAdapter().getCount() == 1);
            // The row view is built anew from the adapter, and its add button sends the request.
            found.getAdapter().getView(0, null, found).findViewById(R.id.btn_add).performClick();
            // Bob sees the request; the first he refuses, the second he accepts
            bobEvents.await("onBuddyRequested", 0, "alice@ptt.example");
            // 10 is the status that Alice's pending outgoing request shows in her own friend map.
            await(() -> Integer.valueOf(10).equals(bobInFriends()));
            if (attempt == 0) {
                bobGroup.denyBuddy("alice@ptt.example");
                // Bob's refusal removes the entry, so bobInFriends returns null before the second
                // round begins.
                await(() -> bobInFriends() == null);
            }
        }
        // back on the main screen (which its start makes the screen in front), Bob accepts
        add.onBackPressed();
        // The back press does not restart main here, so the repository is pointed at main by hand
        // before Bob's acceptance comes in.
        PTTRepository2.getInstance().setActivity(main);
        bobGroup.acceptBuddy("alice@ptt.example", true);
        // The second request is still pending, and Bob's acceptance turns it into friendship,
        // status 30.
        await(() -> Integer.valueOf(30).equals(bobInFriends()));
        // the drawer lists him, online
        ExpandableListView friends = main.findViewById(R.id.expandable_my_friends);
        // Group 0 of the drawer's list holds the friends; its child count follows the status
        // change only after a delay, so it is awaited.
        await(() -> friends.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Bob is still signed in, so his entry reports online.
        assertTrue(((ConversationState) friends.getExpandableListAdapter().getChild(0, 0)).isOnline());
    }

    /** The first row of the Requests tab, shown afresh. */
    private static View requestRow(AddFriendActivity add) {
        // The Requests tab is tapped each time, and the child view is built with no recycled view,
        // so the row reflects whichever request is now at the top.
        add.findViewById(R.id.right_btn).performClick();
        ExpandableListView requests = add.findViewById(R.id.expandable_request);
        return requests.getExpandableListAdapter().getChildView(0, 0, false, null, requests);
    }

    @Test
    public void requestsTabRefusesAcceptsAndUndoes() throws Exception {
        // Bob asks Alice while she is away; on the Requests tab she refuses: gone on both sides
        bob = StandIn.signInBob(bobEvents);
        bob.openGroup(0, null);
        bobGroup = (Group) bobEvents.await("onGroupOpened")[1];
        // Bob asks before Alice signs in, so the request waits on the server and shows up with her
        // sign-in as status 20.
        bobGroup.addBuddy("alice@ptt.example");
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        await(() -> Integer.valueOf(20).equals(bobInFriends()));
        main.findViewById(R.id.add_friends_button).performClick();
        AddFriendActivity add = follow(main, AddFriendActivity.class);
        // The x button refuses the request, which removes it from Alice's map and from Bob's own
        // buddy list.
        requestRow(add).findViewById(R.id.img_x_button).performClick();
        await(() -> bobInFriends() == null);
        // getBuddies answers through onBuddies, whose second argument is the list as JSON text,
        // "[]" when it is empty.
        bob.getBuddies();
        assertEquals("[]", bobEvents.await("onBuddies")[1]);
        // asked again, she accepts: each is in the other's friend list
        bobGroup.addBuddy("alice@ptt.example");
        await(() -> Integer.valueOf(20).equals(bobInFriends()));
        // The request is listed again, and its ok button accepts it, raising the status to 30 on
        // Alice's side.
        requestRow(add).findViewById(R.id.img_ok_button).performClick();
        await(() -> Integer.valueOf(30).equals(bobInFriends()));
        bob.getBuddies();
        // Bob's side agrees: the first entry of his buddy list carries Status 30.
        assertEquals(30, new JSONArray((String) bobEvents.await("onBuddies")[1]).getJSONObject(0).getInt("Status"));
        // her own request to Carol, undone there, is withdrawn on the server
        add.findViewById(R.id.left_btn).performClick();
        ((EditText) add.findViewById(R.id.edit_search_input)).setText("carol");
        add.findViewById(R.id.btn_search_button).performClick();
        ListView found = add.findViewById(R.id.user_search_list_view);
        await(() -> found.getAdapter().getCount() == 1);
        found.getAdapter().getView(0, null, found).findViewById(R.id.btn_add).performClick();
        // The wait ends once an entry for Carol's address exists, meaning Alice's request to her
        // is recorded locally.
        await(() -> PTTRepository2.getInstance().getFriendMap().get("carol@talkservice.example"));
        // Bob is now a friend, so the first request row is Alice's own request to Carol, and its
        // undo withdraws it.
        requestRow(add).findViewById(R.id.btn_undo).performClick();
        await(() -> PTTRepository2.getInstance().getFriendMap().get("carol@talkservice.example") == null);
    }

    @Test
    public void friendDialogChatsTalksAndRemovesTheFriend() throws Exception {
        MainActivity main = signIn();
        // Each side asks the other, and this alone reaches status 30, with no separate accept.
        bobGroup.addBuddy("alice@ptt.example");
        // The name given here is the one the friend dialog shows.
        ProPttClient.getInstance2(main).getGroup().addBuddyWithName("bob@ptt.example", "Bob");
        await(() -> Integer.valueOf(30).equals(bobInFriends()));
        ExpandableListView friends = main.findViewById(R.id.expandable_my_friends);
        await(() -> friends.getExpandableListAdapter().getChildrenCount(0) == 1);

        // Every action opens Bob's dialog afresh, and getLatestDialog returns that newest dialog.
        openBob(friends);
        assertEquals("Bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_name)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.text_one_to_one_chat).performClick();
        // The chat screen is only started, not built, so the room is read from the started intent.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("bob@ptt.example", chat.getStringExtra("chatRoomID"));

        // one-to-one talk, with the test's own pass: the channel made, Bob is invited to it
        PTTRepository2.getInstance().getSessionRepository().setUserType(2);
        openBob(friends);
        // The invite goes to Bob over the channel made for the pair; the test needs only his
        // onInviteRequested.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_invite_to_1_1_ptt).performClick();
        bobEvents.await("onInviteRequested");

        openBob(friends);
        // Removing sends Bob a denial, seen as onBuddyDenied, and Alice's own entry goes as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_from_friends).performClick();
        bobEvents.await("onBuddyDenied");
        await(() -> bobInFriends() == null);
    }

    @Test
    public void aSignedInMembersOneToOneRoomSends() throws Exception {
        // Bob, signed in before Alice, is listed online among the channel's users
        bob = StandIn.signInBob(bobEvents);
        // Bob's contact entry is awaited before the room is built, so the send button can already
        // be enabled when it is checked.
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        await(() -> PTTRepository2.getInstance().getContactMap().get("bob@ptt.example"));
        // The room is built directly with setup(), which runs create, start and resume, with Bob's
        // address as the room id.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(main, ChatActivity.class).putExtra("chatRoomID", "bob@ptt.example")).setup().get();
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("hi bob");
        assertTrue(chat.findViewById(R.id.btn_send_text).isEnabled());
        chat.findViewById(R.id.btn_send_text).performClick();
        // Element 3 of the private-message event is the text Bob received.
        assertEquals("hi bob", bobEvents.await("onPrivateMessageReceived", "alice@ptt.example")[3]);
    }

    @Test
    public void aMemberAndFriendIsOnlineOnlyWhileSignedIn() throws Exception {
        // Bob asks Alice to be friends and signs out; Alice signs in and accepts
        bob = StandIn.signInBob(bobEvents);
        bob.openGroup(0, null);
        ((Group) bobEvents.await("onGroupOpened")[1]).addBuddy("alice@ptt.example");
        // Bob leaves with his request pending, so Alice finds it as status 20 when she signs in.
        bob.disconnect(true);
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        await(() -> Integer.valueOf(20).equals(bobInFriends()));
        // Alice accepts through her own SDK group, not through the screens.
        ProPttClient.getInstance2(main).getGroup().acceptBuddy("bob@ptt.example", true);
        await(() -> Integer.valueOf(30).equals(bobInFriends()));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(main, ChatActivity.class).putExtra("chatRoomID", "bob@ptt.example")).setup().get();
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("hi bob");
        // Bob is a friend but offline, so the room will not send even with text typed.
        assertFalse(chat.findViewById(R.id.btn_send_text).isEnabled());

        // Bob signs in later: the room sends to him, and the friend list shows him online
        bob = StandIn.signInBob(bobEvents);
        // Bob's sign-in reaches the room only after a delay, so the test waits for the button
        // instead of asserting its state at once.
        await(() -> chat.findViewById(R.id.btn_send_text).isEnabled());
        chat.findViewById(R.id.btn_send_text).performClick();
        assertEquals("hi bob", bobEvents.await("onPrivateMessageReceived", "alice@ptt.example")[3]);
        ExpandableListView friends = main.findViewById(R.id.expandable_my_friends);
        await(() -> friends.getExpandableListAdapter().getChildrenCount(0) == 1);
        // The child view is rebuilt to read the presence icon as it is drawn now, and the shadow
        // tells which resource the drawable came from.
        ImageView presence = friends.getExpandableListAdapter().getChildView(0, 0, true, null, friends).findViewById(R.id.img_presence);
        assertEquals(R.drawable.presence_online, shadowOf(presence.getDrawable()).getCreatedFromResId());

        // Bob signs out: offline, the room no longer sends; he signs in again: it sends
        ((EditText) chat.findViewById(R.id.edit_chat)).setText("bye bob");
        // Text was typed just before, so the button's later state reflects only Bob's presence and
        // not an empty field.
        bob.disconnect(true);
        await(() -> !chat.findViewById(R.id.btn_send_text).isEnabled());
        // The room also tells Alice by toast that her partner went offline.
        assertEquals("The user is offline.", ShadowToast.getTextOfLatestToast());
        presence = friends.getExpandableListAdapter().getChildView(0, 0, true, null, friends).findViewById(R.id.img_presence);
        assertEquals(R.drawable.presence_offline, shadowOf(presence.getDrawable()).getCreatedFromResId());
        // Signing in again shows that the room's state follows every presence change, not only the
        // first one.
        bob = StandIn.signInBob(bobEvents);
        await(() -> chat.findViewById(R.id.btn_send_text).isEnabled());
    }
}
