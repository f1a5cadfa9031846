package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.Group;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.events.PTTChannelEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.PttSessionTest.Recorder;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.ConversationState;
import app.model2.PTTRepository2;
import pttserver.PttServer;

/**
 * Channels, from the right drawer: Alice signs in from the launcher against the server stand-in;
 * Bob is a second SDK client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private PttServer server;
    private ServiceController<PTTService> service;
    /**
     * Bob's SDK client, connected in setUp and passed to StandIn.stop in tearDown.
     */
    private PTTClient bob;
    /**
     * Records Bob's callbacks; tests await on it by event name and, where given, by arguments.
     */
    private final Recorder bobEvents = new Recorder();
    /**
     * The main screen Alice reaches on sign-in; every test's navigation starts from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        // 1001 is the channel number the tests later read back with StandIn.channelInSlot.
        main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        bob = StandIn.signInBob(bobEvents);
    }

    @After
    public void tearDown() {
        StandIn.stop(server, bob);
    }

    /**
     * Scans the repository's channels by display name and returns the first match, or null, so
     * await keeps polling and tests can check a channel has gone.
     */
    private static ProPttChannel channelNamed(String name) {
        for (ProPttChannel channel : PTTRepository2.getInstance().getChannelMap().values())
            if (name.equals(channel.getDisplayName()))
                return channel;
        return null;
    }

    /** The channel's detail screen, from the right drawer's list. */
    private ChannelDetailActivity openDetail(ProPttChannel channel) throws Exception {
        ListView list = main.findViewById(R.id.list_channels);
        // Polls until the channel object itself, compared by identity, is an item of the drawer's
        // list, then clicks its position.
        int position = await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) == channel)
                    return i;
            return null;
        });
        list.performItemClick(null, position, position);
        return follow(main, ChannelDetailActivity.class);
    }

    /** Back on the main screen (which its start makes the screen in front), where channels land. */
    private void backToMain() {
        // Needed before actions whose results open screens: creating a channel starts the invite
        // screen from main, where follow looks for it.
        PTTRepository2.getInstance().setActivity(main);
    }

    /**
     * Types the text, clicks search and returns the result list, which may still be filling;
     * callers poll its adapter.
     */
    private static ListView search(ChannelSearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.edit_search_input)).setText(text);
        search.findViewById(R.id.btn_search_button).performClick();
        return search.findViewById(R.id.channel_search_list);
    }

    private static void confirm() {
        // Clicks the txt_buy text of the newest dialog, which the withdraw and delete tests use as
        // the confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_buy).performClick();
    }

    @Test
    public void createdChannelLandsInASlotInvitesAndIsFound() throws Exception {
        // Bob is Alice's friend
        bob.openGroup(0, null);
        ((Group) bobEvents.await("onGroupOpened")[1]).addBuddy("alice@ptt.example");
        // Bob has added Alice to his group 0 and Alice adds Bob here, so both sides hold the
        // friendship before the invite screen lists him.
        ProPttClient.getInstance2(main).getGroup().addBuddyWithName("bob@ptt.example", "Bob");
        // a friend (status 30), as the invite screen lists friends
        await(() -> PTTRepository2.getInstance().getFriendMap().get("bob@ptt.example") != null
                && ((ConversationState) PTTRepository2.getInstance().getFriendMap().get("bob@ptt.example")).getUnreadCount() == 30);

        // the free service offers the pass instead
        main.findViewById(R.id.btn_create_channel_button).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.AlertNotPaidUser), ((TextView) offer.findViewById(R.id.dialog_title)).getText().toString());
        // The free account gets the AlertNotPaidUser offer instead of the create screen; the
        // dialog is closed before trying again.
        offer.dismiss();
        // with the test's own pass
        PTTRepository2.getInstance().getSessionRepository().setUserType(2);
        // The session's user type was set to 2 just before, and the same click now opens the
        // create screen.
        main.findViewById(R.id.btn_create_channel_button).performClick();
        CreateChannelActivity create = follow(main, CreateChannelActivity.class);
        // The create button is off while the name is still empty.
        assertFalse(create.findViewById(R.id.btn_create_channel).isEnabled());
        ((EditText) create.findViewById(R.id.edit_ch_name)).setText("Rescue");
        ((EditText) create.findViewById(R.id.edit_ch_description)).setText("Night shift");
        // Set before the creation so the invite screen it opens is started from main.
        backToMain();
        create.findViewById(R.id.btn_create_channel).performClick();
        ProPttChannel rescue = await(() -> channelNamed("Rescue"));
        // Polls until the slot type is zero or more, the test's sign that the new channel landed
        // in a slot.
        await(() -> rescue.getSlotType() >= 0);
        assertEquals("Night shift", rescue.getChannelDescription());

        // the invite screen, opened for it, invites Bob; he accepts
        InviteActivity invite = follow(main, InviteActivity.class);
        // shared by mail, the invitation names the channel's number
        invite.findViewById(R.id.right_btn).performClick();
        ListView friends = invite.findViewById(R.id.list_invite);
        friends.performItemClick(null, 1, 1);
        // With the right tab selected, item 1 shares by mail; the started activity's EXTRA_TEXT
        // must contain the channel number.
        assertTrue(shadowOf(invite).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(rescue.getChannelNo()));
        // Back on the left tab, item 0 is picked before the invite button is clicked.
        invite.findViewById(R.id.left_btn).performClick();
        friends.performItemClick(null, 0, 0);
        invite.findViewById(R.id.btn_invite).performClick();
        Object[] invited = bobEvents.await("onInviteRequested");
        // The invite's sixth argument is the channel number as a string, parsed to open the
        // channel on Bob's side, where he accepts.
        bob.openPTTChannel(Integer.parseInt((String) invited[5]), new Recorder().as(PTTChannelEvent.class));
        ((PTTChannel) bobEvents.await("onChannelOpened")[1]).acceptInvite("alice@ptt.example");
        // Bob turns up among the members but not among the subscribers.
        await(() -> rescue.getMembers().get("bob@ptt.example"));
        assertFalse(rescue.getSubscribers().contains("bob@ptt.example"));

        // the search finds it
        main.findViewById(R.id.btn_search_channel_button).performClick();
        ListView found = search(follow(main, ChannelSearchActivity.class), "Resc");
        // The partial name "Resc" finds exactly the one channel.
        await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
    }

    @Test
    public void editedChannelTakesTheNewValues() throws Exception {
        ProPttChannel team = StandIn.channelInSlot(1001);
        ChannelDetailActivity detail = openDetail(team);
        detail.findViewById(R.id.btn_edit_channel).performClick();
        EditChannelActivity edit = follow(detail, EditChannelActivity.class);
        ((EditText) edit.findViewById(R.id.edit_channel_name)).setText("Team B");
        edit.findViewById(R.id.button_save).performClick();
        await(() -> "Team B".equals(team.getDisplayName()));
        // Bob is told of the rename as well.
        bobEvents.await("onChannelUpdated");
    }

    @Test
    public void anEmptiedTalkTimeKeepsTheChannelsOwn() throws Exception {
        ProPttChannel team = StandIn.channelInSlot(1001);
        // The talk time is read before editing so it can be compared after a save with the field
        // emptied.
        int tot = team.getTot();
        ChannelDetailActivity detail = openDetail(team);
        detail.findViewById(R.id.btn_edit_channel).performClick();
        EditChannelActivity edit = follow(detail, EditChannelActivity.class);
        ((EditText) edit.findViewById(R.id.tot_edit)).setText("");
        ((EditText) edit.findViewById(R.id.edit_channel_name)).setText("Team B");
        edit.findViewById(R.id.button_save).performClick();
        // The rename arriving shows the save went through, so the talk time checked next is the
        // stored one.
        await(() -> "Team B".equals(team.getDisplayName()));
        assertEquals(tot, team.getTot());
    }

    @Test
    public void detailListsTheMembersAndOpensOne() throws Exception {
        ChannelDetailActivity detail = openDetail(StandIn.channelInSlot(1001));
        detail.findViewById(R.id.right_btn).performClick();
        ListView members = detail.findViewById(R.id.list_channel_users);
        // The member list holds exactly two: Alice and Bob.
        assertEquals(2, members.getAdapter().getCount());
        // Clicks every row whose user id is not "Alice", which opens a profile dialog; the newest
        // dialog then names Bob.
        for (int i = 0; i < members.getAdapter().getCount(); i++)
            if (!"Alice".equals(((app.model2.UserProfile) members.getAdapter().getItem(i)).getUserId()))
                members.performItemClick(null, i, i);
        assertEquals("Bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_name)).getText().toString());
    }

    @Test
    public void aRefusedInvitationSaysWhy() throws Exception {
        ProPttChannel team = StandIn.channelInSlot(1001);
        ChannelDetailActivity detail = openDetail(team);
        // as the invite screen sends it, for Bob, who is a member already
        team.inviteUser("bob@ptt.example");
        // Polls for a dialog whose fail_to_check_id text is the already-subscribing refusal.
        await(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView why = shown == null ? null : shown.findViewById(R.id.fail_to_check_id);
            return why != null && detail.getString(R.string.InviteFailBecauseAlreadySubscribingMessage).equals(why.getText().toString());
        });
    }

    /**
     * Bob makes a channel of that name and type; Alice finds it in the channel search and opens
     * its detail screen, then goes back to the main screen. Returns the detail screen.
     */
    private ChannelDetailActivity openFoundChannel(String name, String type) throws Exception {
        // The channel is described as JSON with its name, type and a TOT of 60.
        bob.createPTTChannel("{\"ChannelName\":\"" + name + "\",\"ChannelType\":\"" + type + "\",\"TOT\":60}");
        bobEvents.await("onChannelCreated");
        main.findViewById(R.id.btn_search_channel_button).performClick();
        ChannelSearchActivity search = follow(main, ChannelSearchActivity.class);
        ListView found = search(search, name);
        // The search must find exactly one channel before its row is clicked.
        await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        ChannelDetailActivity detail = follow(search, ChannelDetailActivity.class);
        // The detail screen was started from the search screen; the repository is set back on main
        // for the results that follow.
        backToMain();
        return detail;
    }

    @Test
    public void foundChannelIsSubscribedWithdrawnAndOwnOneDeleted() throws Exception {
        ChannelDetailActivity detail = openFoundChannel("Depot", "G");
        detail.findViewById(R.id.button_subscription).performClick();
        // Subscribing from the detail screen puts the found channel into Alice's repository.
        ProPttChannel depot = await(() -> channelNamed("Depot"));

        // withdraw: the channel leaves the app
        openDetail(depot).findViewById(R.id.btn_withdraw_channel).performClick();
        confirm();
        // channelNamed returns null once the withdrawal has removed the channel from the
        // repository.
        await(() -> channelNamed("Depot") == null);

        // delete: Alice's own channel is gone for everyone
        backToMain();
        // Alice's own channel, created through the app's client rather than a screen.
        ProPttClient.getInstance2(main).createPTTChannel("{\"ChannelName\":\"Spare\",\"ChannelType\":\"G\",\"TOT\":60}");
        ProPttChannel spare = await(() -> channelNamed("Spare"));
        openDetail(spare).findViewById(R.id.btn_delete_channel).performClick();
        confirm();
        await(() -> channelNamed("Spare") == null);
        bob.searchChannel("Spare", "");
        // Bob's search answers with ResponseCode 204 once the deleted channel is gone from the
        // server.
        assertEquals(204, new org.json.JSONObject((String) bobEvents.await("onChannelSearched")[1]).getInt("ResponseCode"));
        // The withdrawn channel stays out of Alice's repository after the deletion.
        assertNull(channelNamed("Depot"));
    }

    @Test
    public void foundDemoChannelIsJoinedFromItsDetail() throws Exception {
        ChannelDetailActivity detail = openFoundChannel("Demo", "S");
        // not in Alice's list yet: the join button asks for it
        detail.findViewById(R.id.btn_join_channel).performClick();
        // The join adds the found channel to Alice's repository, where channelNamed finds it.
        await(() -> channelNamed("Demo"));
    }
}
