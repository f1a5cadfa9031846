/*
 * Shows a single status message with one action button, chosen by the type set through
 * setCurrentType before the view is created. Each setup method sets the message text and wires the
 * button to a client action: opening the phone app, reconnecting, repeating the phone-app check,
 * or returning to the previous channel. The loading type swaps in a separate layout with no
 * button. The default of -1, or any value outside the constants, leaves the message layout without
 * text or a listener.
 */
package com.lorletra.proptt.wearable.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.core.ProPTTClient;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.ui.MainActivity;
import com.lorletra.proptt.wearable.util.DLog;

/**
 * Message Fragment
 * - display app launch message before login
 * - display network connection message
 * - display bluetooth connection error message
 */
public class MessageFragment extends Fragment {
    public static final String MessageType = "MessageType";

    /**
     * The values 0 to 6 are passed to setCurrentType, and each selects one case in onCreateView.
     */
    public static final int MessageTypeAppIsNotRunning = 0;
    public static final int MessageTypeLoginFirst = 1;
    public static final int MessageTypeDuplicateLogin = 2;
    public static final int MessageTypeNetworkDisconnected = 3;
    public static final int MessageTypeBluetoothNotConnected = 4;
    public static final int MessageTypeLoading = 5;
    public static final int MessageTypeConnectingChannel = 6;

    /**
     * -1 matches no case, so a fragment whose type was never set shows the bare message layout.
     */
    private int currentType = -1;
    private TextView text_content;
    private Button btn_action;
    private ProPTTClient client;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The client is fetched here, and the button listeners below use this instance.
        client = ProPTTClient.getInstance(getActivity());

        View view = inflater.inflate(R.layout.fragment_message, container, false);
        text_content = view.findViewById(R.id.text_content);
        btn_action = view.findViewById(R.id.btn_action);

        // currentType is read only here, so a setCurrentType call after creation has no visible
        // effect until the view is built again.
        switch(currentType) {
            case MessageTypeAppIsNotRunning:
                setupAppIsNotRunning();
                break;
            case MessageTypeLoginFirst:
                setupLoginFirst();
                break;
            case MessageTypeDuplicateLogin:
                setupDuplicateLogin();
                break;
            case MessageTypeNetworkDisconnected:
                setupNetworkDisconnected();
                break;
            case MessageTypeBluetoothNotConnected:
                setupBluetoothDisconnected();
                break;
            case MessageTypeLoading:
                // Replaces the returned view outright; text_content and btn_action still point
                // into the message layout that was just discarded.
                view = inflater.inflate(R.layout.fragment_loading, container, false);
                break;
            case MessageTypeConnectingChannel:
                setupConnectingChannel();
                break;
        }
        return view;
    }

    /**
     * Get Message type
     */
    public int getCurrentType() {
        return currentType;
    }

    /**
     * Set Message type
     * @param MessageType
     *  - Show diffence message to different type
     */
    public void setCurrentType(int MessageType) {
        this.currentType = MessageType;
    }

    /**
     * ProPTTMessageType : MessageLaunchApp
     */
    private void setupAppIsNotRunning() {
        text_content.setText(R.string.MessageLaunchApp);

        btn_action.setText(R.string.OpenOnPhone);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three login-related types offer the same Open on Phone action.
                client.openPhone();
            }
        });
    }

    /**
     * ProPTTMessageType : MessageLoginFirst
     */
    private void setupLoginFirst() {
        text_content.setText(R.string.MessageLoginFirst);

        btn_action.setText(R.string.OpenOnPhone);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                client.openPhone();
            }
        });
    }

    /**
     * ProPTTMessageType : MessageDuplicateLogin
     */
    private void setupDuplicateLogin() {
        text_content.setText(R.string.MessageDuplicateLogin);

        btn_action.setText(R.string.OpenOnPhone);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                client.openPhone();
            }
        });
    }

    /**
     * ProPTTMessageType : MessageNetworkDisconnected
     */
    private void setupNetworkDisconnected() {
        text_content.setText(R.string.MessageNetworkDisconnected);

        btn_action.setText(R.string.Retry);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry after a network loss reconnects the client directly.
                client.connect();
            }
        });
    }

    /**
     * ProPTTMessageType : MessageBluetoothDisconnected
     */
    private void setupBluetoothDisconnected() {
        text_content.setText(R.string.MessageBluetoothDisconnected);

        btn_action.setText(R.string.Retry);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry after a Bluetooth loss repeats the check of whether the phone app is
                // running, instead of calling connect.
                client.checkAppIsRunning(null);
            }
        });
    }

    /** 
     * ProPTTMessageType : MessageConnectingChannel
     */
    private void setupConnectingChannel() {
        text_content.setText(R.string.MessageConnectingChannel);

        btn_action.setText(R.string.MoveChannel);
        btn_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The repository is looked up at click time, from the activity the fragment is
                // attached to then.
                PTTRepository repository = PTTRepository.getInstance(getActivity());
                ProPTTChannel previousChannel = repository.getPreviousChannel();

                // Change to previous channel
                if(previousChannel != null) {
                    DLog.log("DataMap", "previousChannel : " + previousChannel.getChannelName() + " type : " + previousChannel.getSlotType());
                    client.changeSlot(previousChannel.getSlotType());
                }
                // Display MainFragment
                MainActivity activity = (MainActivity)getActivity();
                activity.onSlotChanged(previousChannel);
            }
        });
    }
}
