/*
 * Builds its rows once in onCreate from the channel's id list chosen by listType and shows them
 * through InvitedUserAdapter. Each ProfileWrapper's selected flag records the user's choices. The
 * buttons are enabled only while at least one row is selected. Each press sends one channel call
 * per selected user, then sets the result and closes.
 */
package com.lorletra.proptt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.InvitedUserAdapter;
import app.model.ProPttChannel;
import app.model2.ProfileWrapper;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel owner's lists, opened from the channel detail with "ChannelID" and "invited": 1 lists
 * the users this account invited and who have not joined yet (the channel's subscribers, which
 * inviteUser adds to), whose invitations can be cancelled; 2 lists the users waiting for the
 * owner (the invitees), to accept or deny. Returns RESULT_OK once anything was sent.
 */
public class InvitedWaitingListActivity extends RootActivity {

    private ProPttChannel channel;
    private int listType;
    private InvitedUserAdapter adapter;
    private Button acceptButton;
    private Button denyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invited_waiting_list);

        // A missing "invited" extra means 1; any other value is treated as the waiting list.
        listType = getIntent().getIntExtra("invited", 1);
        // If this lookup yields null, loadUsers returns no rows, so nothing can be selected and
        // the button handlers never reach channel.
        channel = prefs.getChannels().get(getIntent().getIntExtra("ChannelID", -1));

        ((TextView) findViewById(R.id.action_bar_title)).setText(listType == 1 ? R.string.Inviting : R.string.WaitingList);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        acceptButton = findViewById(R.id.btn_accept);
        denyButton = findViewById(R.id.btn_deny);
        // The invited list has only one action, so the accept button is relabelled to cancel and
        // deny is hidden.
        if (listType == 1) {
            acceptButton.setText(R.string.CancelInvite);
            denyButton.setVisibility(View.GONE);
        } else {
            acceptButton.setText(R.string.Accept);
            denyButton.setText(R.string.Deny);
        }

        adapter = new InvitedUserAdapter(this, prefs);
        adapter.setItems(loadUsers());
        ListView listView = findViewById(R.id.list_invited_waiting);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileWrapper item = adapter.getItem(position);
                // Tapping toggles the row's flag; notifyDataSetChanged redraws the list and
                // updateButtons re-evaluates the enabled state.
                item.setSelected(!item.isSelected());
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        });
        // Called once after the adapter is filled, so both buttons start disabled with nothing
        // selected.
        updateButtons();

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read at click time, so every flagged row gets exactly one call.
                // Because the button is enabled only with a selection, RESULT_OK always follows at
                // least one call.
                for (ProfileWrapper item : selectedItems()) {
                    DLog.log(logTag, (listType == 1 ? "cancelInvite " : "acceptInvite ") + item.getUserId());
                    if (listType == 1) {
                        channel.cancelInvite(item.getUserId());
                    } else {
                        channel.acceptInvite(item.getUserId());
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ProfileWrapper item : selectedItems()) {
                    DLog.log(logTag, "denyInvite " + item.getUserId());
                    channel.denyInvite(item.getUserId());
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * The users of the list, as contacts where known; an id without a contact shows as itself.
     */
    private List<ProfileWrapper> loadUsers() {
        List<ProfileWrapper> users = new ArrayList<ProfileWrapper>();
        if (channel == null) {
            return users;
        }
        // Ids arrive as Objects and are cast to String for the fallback profile, which is built
        // from the id twice. A contact found in the contact map is used in its place.
        for (Object id : listType == 1 ? channel.getSubscribers() : channel.getInvitees()) {
            UserProfile profile = prefs.getContactMap().get(id);
            users.add(new ProfileWrapper(profile != null ? profile : new UserProfile((String) id, (String) id)));
        }
        return users;
    }

    /**
     * Returns the flagged rows in adapter order, or an empty list when none are flagged.
     */
    private List<ProfileWrapper> selectedItems() {
        List<ProfileWrapper> selected = new ArrayList<ProfileWrapper>();
        for (ProfileWrapper item : adapter.getItems()) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    private void updateButtons() {
        // The deny button is also toggled on the invited list, where it is hidden, with no visible
        // effect.
        boolean any = !selectedItems().isEmpty();
        acceptButton.setEnabled(any);
        denyButton.setEnabled(any);
    }
}
