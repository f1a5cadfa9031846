/*
 * Shows the user's name, presence and profile picture, read from PTTRepository when the view is
 * created, and lets the host attach a long-click to the background. As a client event receiver, it
 * only writes an incoming name, presence or profile image back into the repository and does not
 * redraw. The screen reflects those values on the next onCreateView, or presence changes through
 * setPresence. The other event methods do nothing. onAttach keeps the host only when it is a
 * MainActivity.
 */
package com.lorletra.proptt.wearable.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.core.ProPTTClient;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.events.ProPTTClientEvents;
import com.lorletra.proptt.wearable.ui.MainActivity;

import java.util.List;

/**
 * Profile Fragment showing user name, presence and picture
 */
public class ProfileFragment extends Fragment implements ProPTTClientEvents {
    /**
     * Compared against the repository's stored presence in onCreateView; these fields are public
     * and not final.
     */
    public static String PRESENCE_ONLINE = "PRESENCE_ONLINE";
    public static String PRESENCE_BUSY = "PRESENCE_BUSY";
    private ImageView pictureImage;
    private TextView userNameText;
    private TextView presenceText;
    private ImageView presenceImage;
    private View.OnLongClickListener onBackgroundLongClick;
    private ProPTTClient client;
    /**
     * Set in onAttach, and left null when the host is not a MainActivity.
     */
    private MainActivity activity;
    /**
     * Assigned in onCreateView, so the event callbacks that write to it need the view to have been
     * created first.
     */
    protected PTTRepository repository;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        client = ProPTTClient.getInstance(getActivity());
        repository = PTTRepository.getInstance(getActivity());

        View view = inflater.inflate(R.layout.fragment_myprofile, container, false);

        // show presence menu on LongClickListener
        view.findViewById(R.id.layout_myprofile_background).setOnLongClickListener(onBackgroundLongClick);

        pictureImage = view.findViewById(R.id.dialog_friend_picture);
        presenceImage = view.findViewById(R.id.dialog_presence);
        userNameText = view.findViewById(R.id.dialog_user_name);
        presenceText = view.findViewById(R.id.dialog_presence_text);

        // Display user name
        if(repository.getMyName() != null) {
            userNameText.setText(repository.getMyName());
        }

        // Display presence
        if(repository.getPresence() != null) {
            // Any non-null presence other than PRESENCE_ONLINE shows Busy, while a null presence
            // leaves the layout's defaults.
            if(repository.getPresence().equals(PRESENCE_ONLINE)) {
                presenceText.setTextColor(getResources().getColor(R.color.skyblue_color, null));
                presenceText.setText(R.string.Online);
                presenceImage.setImageResource(R.drawable.presence_online);
            } else {
                presenceText.setTextColor(getResources().getColor(R.color.wear_busy_textColor, null));
                presenceText.setText(R.string.Busy);
                presenceImage.setImageResource(R.drawable.presence_busy);
            }
        }

        // Display profile image
        if (repository.getProfileImage() != null &&
                !repository.getMyID().startsWith("*") && !repository.getMyID().equals("")) {
            pictureImage.setImageBitmap(repository.getProfileImage());
        } else {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.profile_default);
            pictureImage.setImageBitmap(bmp);
        }

        return view;
    }

    /**
     * Set Longclick listener to background view
     */
    public void setOnBackgroundLongClick(View.OnLongClickListener onBackgroundLongClick) {
        this.onBackgroundLongClick = onBackgroundLongClick;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof MainActivity) {
            activity = (MainActivity)context;
        }
    }

    // Client Events Methods
    // -----------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBluetoothConnected() {

    }

    @Override
    public void onBluetoothDisConnected() {

    }

    @Override
    public void onAppIsRunning(boolean isRunning) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(int reason) {

    }

    @Override
    public void onError(int errCode, String errMsg) {

    }

    @Override
    public void onSlotAdded(ProPTTChannel channel) {

    }

    @Override
    public void onSlotRemoved(ProPTTChannel channel) {

    }

    @Override
    public void onChannelUpdate(ProPTTChannel channel) {

    }

    @Override
    public void onMyInfo(String userID, String userName, String presence) {
        // Only stored; the visible name and presence change on the next onCreateView.
        repository.setMyName(userName);
        repository.setPresence(presence);
    }

    @Override
    public void onProfileImageReceived(Bitmap image) {
        // Only stored; the picture is shown on the next onCreateView if the ID check there passes.
        repository.setProfileImage(image);
    }

    @Override
    public void onSlotLists(List<ProPTTChannel> channelList, int currentSelectedIndex) {

    }

    @Override
    public void onSlotChanged(ProPTTChannel current) {

    }

    @Override
    public void onChatRoomAdded(ProPTTChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomRemoved(ProPTTChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomLists(List<ProPTTChatRoom> lists) {

    }

    @Override
    public void onProfileUpdate(String userName, String presence) {
        repository.setMyName(userName);
        repository.setPresence(presence);
    }

    /**
     * Change presence text and image based on presence value
     */
    public void setPresence(String presence) {
        // Compares against the localized Busy label, not PRESENCE_BUSY, so callers pass display
        // text, and any other string shows Online. presence must be non-null, and the view must
        // already exist.
        if(presence.equals(getString(R.string.Busy))) {
            presenceText.setTextColor(getResources().getColor(R.color.wear_busy_textColor, null));
            presenceText.setText(R.string.Busy);
            presenceImage.setImageResource(R.drawable.presence_busy);
        } else {
            presenceText.setTextColor(getResources().getColor(R.color.skyblue_color, null));
            presenceText.setText(R.string.Online);
            presenceImage.setImageResource(R.drawable.presence_online);
        }
    }
}
