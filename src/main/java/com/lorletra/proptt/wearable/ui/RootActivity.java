/*
 * Base for the wearable activities. onCreate fetches the shared client and repository for
 * subclasses and registers this activity for client events, and onDestroy unregisters it. Every
 * event method of both interfaces has a default that only logs or does nothing, so a subclass
 * overrides just the events it reacts to.
 */
package com.lorletra.proptt.wearable.ui;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

import com.google.android.gms.wearable.Asset;
import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.core.ProPTTClient;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.events.ProPTTChatRoomEvents;
import com.lorletra.proptt.wearable.events.ProPTTClientEvents;
import com.lorletra.proptt.wearable.util.DLog;

import java.util.List;

public abstract class RootActivity extends WearableActivity implements ProPTTClientEvents, ProPTTChatRoomEvents{

    /**
     * Uses the runtime class's simple name, so each subclass logs under its own name, such as
     * MainActivity.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * Set in onCreate, so subclasses must call super.onCreate before touching client or
     * repository, as MainActivity does.
     */
    protected ProPTTClient client;
    protected PTTRepository repository;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        client = ProPTTClient.getInstance(this);
        repository = PTTRepository.getInstance(this);
        // The client's event collection holds a reference to this activity until onDestroy removes
        // it, so these two calls must stay paired.
        ProPTTClient.getInstance(this).getEvents().add(this);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();

    }

    protected void onDestroy() {
        super.onDestroy();

        // Removed after super.onDestroy, so a subclass that calls super first stops receiving
        // events before its own cleanup.
        ProPTTClient.getInstance(this).getEvents().remove(this);
    }

    @Override
    public void onSlotLists(List<ProPTTChannel> channelList, int voicSlotCount) {
        // The header line is logged once per channel, and an empty list logs nothing.
        // voicSlotCount is not used here.
        for(ProPTTChannel channel : channelList) {
            DLog.log(TAG, "#### onSlotLists ####");
            DLog.log(TAG, "channel isConnected : " + channel.isConnected());
            DLog.log(TAG, "channel getSlotType : " + channel.getSlotType());
            DLog.log(TAG, "channel getChannelName : " + channel.getChannelName());
            DLog.log(TAG, "channel getChannelNo : " + channel.getChannelNo());
            DLog.log(TAG, "channel getChannelID : " + channel.getChannelID());
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

    }

    @Override
    public void onSlotAdded(ProPTTChannel proPTTChannel) {
        DLog.log(TAG, "onSlotAdded channel : " + proPTTChannel);
    }

    @Override
    public void onChannelUpdate(ProPTTChannel proPTTChannel) {
        DLog.log(TAG, "onChannelUpdate channel : " + proPTTChannel);
    }

    @Override
    public void onSlotRemoved(ProPTTChannel proPTTChannel) {
        DLog.log(TAG, "onSlotRemoved channel : " + proPTTChannel);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(int networkStatus) {

    }

    @Override
    public void onBluetoothConnected() {

    }

    @Override
    public void onBluetoothDisConnected() {

    }

    @Override
    public void onSlotChanged(ProPTTChannel channel) {
        DLog.log(TAG, "onSlotChanged channel : " + channel);
    }

    @Override
    public void onChatRoomLists(List<ProPTTChatRoom> chatRoomList) {
        // Same pattern for chat rooms: one header and the room name per room, and nothing for an
        // empty list.
        for (ProPTTChatRoom chatRoom : chatRoomList) {
            DLog.log(TAG, "#### onChatRoomLists ####");
            DLog.log(TAG, "chantRoom getChannelName : " + chatRoom.getChatRoomName());
        }
    }

    @Override
    public void onChatRoomAdded(ProPTTChatRoom chatRoom) {

    }

    @Override
    public void onChatRoomRemoved(ProPTTChatRoom chatRoom) {

    }

    @Override
    public void onMessageReceived(ProPTTChatRoom proPTTChatRoom, String s, String s1, String message) {
        // Dereferences proPTTChatRoom, so a null room throws. The other three arguments are only
        // concatenated into the log.
        DLog.log(TAG, "onMessageReceived chatRoom : " + proPTTChatRoom.getChatRoomName() + " senderId : " + s + " senderName : " + s1 + " message : " + message);
    }

    @Override
    public void onImageReceived(ProPTTChatRoom proPTTChatRoom, String s, String s1, Asset asset) {
        // The asset is logged through string concatenation only; nothing is read from it.
        DLog.log(TAG, "onImageReceived chatRoom : " + proPTTChatRoom.getChatRoomName() + " senderId : " + s + " senderName : " + s1 + " bitmap : " + asset);
    }

    @Override
    public void onAllMessageDeleted(ProPTTChatRoom proPTTChatRoom) {
        DLog.log(TAG, "onAllMessageDeleted chatRoom : " + proPTTChatRoom.getChatRoomName());
    }

    @Override
    public void onChatRoomAvailable() {

    }

    @Override
    public void onChatRoomUnAvailable() {

    }

    @Override
    public void onMyInfo(String userID, String userName, String presence) {
        DLog.log(TAG, "onMyInfo userID : " + userID + " userName : " + userName + " presence : " + presence);
    }

    @Override
    public void onAppIsRunning(boolean response) {

    }
}
