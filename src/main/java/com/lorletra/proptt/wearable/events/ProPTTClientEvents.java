/*
 * Declares void listener methods for the client as a whole. They cover connection state, slot
 * lists, Bluetooth link state, chat room lists, the user's own profile, app running state and
 * errors.
 */
package com.lorletra.proptt.wearable.events;

import android.graphics.Bitmap;

import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;

import java.util.List;

public interface ProPTTClientEvents {

    //connection

    public void onConnected();
    public void onDisconnected(int ec);


    //slots

    public void onSlotLists(List<ProPTTChannel> slots, int myCS);
    public void onSlotAdded(ProPTTChannel channel);
    public void onSlotChanged(ProPTTChannel channel);
    public void onSlotRemoved(ProPTTChannel channel);


    //bluetooth

    public void onBluetoothConnected();
    public void onBluetoothDisConnected();

    //chat
    public void onChatRoomLists(List<ProPTTChatRoom> chatRooms);
    public void onChatRoomAdded(ProPTTChatRoom chatRoom);
    public void onChatRoomRemoved(ProPTTChatRoom chatRoom);

    //other info

    public void onMyInfo(String userID, String userName, String profileimage);
    public void onProfileUpdate(String userName,String profileImage);
    /**
     * The profile image comes here as an Android Bitmap, while onProfileUpdate passes it as a
     * String.
     */
    public void onProfileImageReceived(Bitmap bp);
    public void onAppIsRunning(boolean bStart);
    public void onChannelUpdate(ProPTTChannel channel);

    //other
    public void onError(int ec, String message);
}
