/*
 * Bridges the Wear OS Data Layer and the app. Message paths named after NotificationMessage
 * constants, and data-item paths, are parsed into updates of the shared PTTRepository and passed
 * to the event listeners held by ProPTTClient, channels and chat rooms. Startup is a chain of
 * handlers: onAppIsRunning calls client.getMyInfo(), onMyInfo calls getSlotList(), onSlotList
 * calls getChatRoomList(), and onChatRoomList calls isConnected(). When a lock names this user, a
 * background thread opens a Data Layer channel to the connected nodes. AudioCapturer buffers are
 * then written to its stream until an unlock by this user at lockIndex 0, or onDestroy, ends the
 * transmission. The static context set in onCreate lets the static helpers reach the Wearable
 * clients; sendMessageToPhone also records connectedNode, which the Bluetooth receiver matches by
 * name against ACL events.
 */
package com.lorletra.proptt.wearable.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;
import com.lorletra.proptt.wearable.core.ProPTTClient;
import com.lorletra.proptt.wearable.core.ResultCallback;
import com.lorletra.proptt.wearable.core.WearableConst;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.data.QueueElement;
import com.lorletra.proptt.wearable.events.ProPTTChannelEvents;
import com.lorletra.proptt.wearable.events.ProPTTChatRoomEvents;
import com.lorletra.proptt.wearable.events.ProPTTClientEvents;
import com.lorletra.proptt.wearable.media.capturer.AudioCapturer;
import com.lorletra.proptt.wearable.util.DLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a WearableListenerService it gets Data Layer callbacks from the system. onCreate also adds
 * this instance as a live DataClient and MessageClient listener, and AudioCapturer calls back into
 * it as its delegate.
 */
public class WearableService extends WearableListenerService implements AudioCapturer.AudioCaptureDelegate, DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {

    /**
     * Set to the service in onCreate and read by the static helpers. It is null until onCreate
     * runs, so loadBitmapFromAsset and sendMessageToPhone need the service created first.
     */
    private static Context context;
    /**
     * The last node sendMessageToPhone sent to. The Bluetooth receiver compares its display name
     * with the device name to decide whether an ACL event concerns this peer. It is null until a
     * message has been sent.
     */
    private static Node connectedNode;

    private String TAG = this.getClass().getSimpleName();

    private PTTRepository repository;
    private ProPTTClient client;
    private AudioCapturer audioCapturer;
    /**
     * Output stream of the lock channel that onAudioCapturedData writes into. It is volatile
     * because the lock thread sets it and the capture callback reads it. While it is null,
     * captured buffers are dropped.
     */
    private volatile OutputStream os;
    /**
     * Channel opened for this user's own lock; endTransmission closes it.
     */
    private volatile ChannelClient.Channel transferChannel;
    /**
     * True from a lock naming this user until endTransmission clears it. The lock thread checks it
     * under the service monitor before it starts capture.
     */
    private volatile boolean transmitting;
    /**
     * Intent naming this service, used by the onWearableDestroy case to stop it.
     */
    private Intent serviceIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.log(TAG, "onCreate");

        // Both are singletons. The repository holds the user info, channels, slot list, chat rooms
        // and lock flags that the handlers below read and update.
        repository = PTTRepository.getInstance(this);
        client = ProPTTClient.getInstance(this);

        // Four actions are registered, but the receiver acts only on the two ACL ones; headset and
        // adapter state changes fall to its default branch.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(localBroadcast, filter);

        audioCapturer = AudioCapturer.getInstance(this);
        // setDelgate, spelled as declared, routes captured buffers to onAudioCapturedData and
        // errors to onAudioCaptureError.
        audioCapturer.setDelgate(this);

        // onDestroy removes these listeners, and the ACL reconnect path removes and re-adds them.
        Wearable.getDataClient(this).addListener(this);
        Wearable.getMessageClient(this).addListener(this);

        serviceIntent = new Intent(this, WearableService.class);

        // Must be set before any static helper runs, because sendMessageToPhone reads it on its
        // own thread.
        context = this;

        // Starts the startup handshake, which continues in the onAppIsRunning case.
        client.checkAppIsRunning(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DLog.log(TAG, "onDestroy");

        // Mirrors the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(localBroadcast);

        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);

        // Stops capture and closes any lock channel before the repository is cleared.
        endTransmission();

        repository.clear();
    }

    /**
     * Ends this user's own transmission. Capture stops before its channel closes, so no buffer is
     * written into the closed channel. The stored channel is closed but transferChannel and os are
     * kept, so their references stay until the next lock replaces them.
     */
    private synchronized void endTransmission() {
        transmitting = false;
        stopAudioCapturer();
        if (transferChannel != null) {
            Wearable.getChannelClient(getApplicationContext()).close(transferChannel);
        }
    }

    /**
     * Used when a server disconnect is reported, so stored channels and rooms do not outlive the
     * session.
     */
    private void clearData() {
        repository.clear();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, and the new Handler()
     * below posts its delayed work to that same looper.
     */
    private BroadcastReceiver localBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            DLog.log(TAG, "localBroadcast action : " + action);

            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    // Devices are matched to the Wear peer by name only: the ACL device name must
                    // equal connectedNode's display name. While connectedNode is null, the event
                    // is ignored.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DLog.log(TAG, "ACTION_ACL_CONNECTED device : " + device.getName() + " connectedNode : " + connectedNode);

                    String deviceName = device.getName();
                    if (connectedNode != null) {
                        DLog.log(TAG, "ACTION_ACL_CONNECTED device : " + device.getName() + " connectedNode : " + connectedNode.getDisplayName());
                        if (connectedNode.getDisplayName().equals(deviceName)) {
                            // After a 2000 ms delay, both Data Layer listeners are removed and
                            // added again, the app check is repeated, and every client listener
                            // hears onBluetoothConnected.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Wearable.getDataClient(WearableService.this).removeListener(WearableService.this);
                                    Wearable.getMessageClient(WearableService.this).removeListener(WearableService.this);

                                    Wearable.getDataClient(WearableService.this).addListener(WearableService.this);
                                    Wearable.getMessageClient(WearableService.this).addListener(WearableService.this);

                                    client.checkAppIsRunning(null);
                                    for (ProPTTClientEvents onClientEvent: client.getEvents()) {
                                        onClientEvent.onBluetoothConnected();
                                    }
                                }
                            }, 2000);
                        }
                    }
                    break;
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    DLog.log(TAG, "ACTION_ACL_DISCONNECTED device : " + device.getName());
                    // Uses the same name match as the connect branch, but notifies at once, with
                    // no delay and no listener re-registration.
                    if (connectedNode != null && connectedNode.getDisplayName().equals(device.getName())) {
                        for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                            onClientEvent.onBluetoothDisConnected();
                        }
                    }
                    break;
                }
                default : {
                    break;
                }
            }
        }
    };

    /**
     * Handles one message: the path picks a case, and the payload is parsed as JSON. Each case
     * updates the repository and notifies the matching listeners.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The path must spell a NotificationMessage constant exactly, or valueOf throws
        // IllegalArgumentException. That call sits outside the try below, so the exception leaves
        // this method.
        WearableConst.NotificationMessage msg = WearableConst.NotificationMessage.valueOf(messageEvent.getPath());
        String jsonMessage = new String(messageEvent.getData());

        DLog.log(TAG, "onMessageReceived msg : " + msg + " msg : " + msg + " jsonMessage : " + jsonMessage);

        // The outer catch ends any case without its own try at the first failing read, after a
        // stack trace, so the later steps of that case do not run.
        try {
            JSONObject obj;
            // The payload is decoded with the default charset. An empty payload becomes an empty
            // JSONObject, so cases that read required keys throw JSONException and end in the
            // outer catch.
            if(jsonMessage.length() == 0) {
                obj = new JSONObject();
            } else {
                obj = new JSONObject(jsonMessage);
            }

            switch (msg) {
                case onServerConnected: {
                    for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                        onClientEvent.onConnected();
                    }
                    break;
                }
                case onServerDisConnected: {
                    // reason is read before clearData, so a payload without it leaves the
                    // repository untouched and notifies no listener.
                    int reason = obj.getInt("reason");
                    clearData();
                    for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                        onClientEvent.onDisconnected(reason);
                    }
                    break;
                }
                case onMyInfo: {
                    // The inner try lets getSlotList run even when a key is missing. With all six
                    // keys present, the repository is filled before listeners hear onMyInfo.
                    try {
                        String id = obj.getString("userID");
                        String name = obj.getString("userName");
                        String appName = obj.getString("appName");
                        String presence = obj.getString("presence");
                        int pushToTalkType = obj.getInt("pushToTalkType");
                        boolean lastPTTExist = obj.getBoolean("lastPTTExist");

                        repository.setMyID(id);
                        repository.setMyName(name);
                        repository.setAppName(appName);
                        repository.setPresence(presence);
                        repository.setPushToTalkType(pushToTalkType);
                        repository.setLastPTTExist(lastPTTExist);

                        for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                            onClientEvent.onMyInfo(id, name, presence);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Next step of the handshake: the slot list follows the user info.
                    client.getSlotList();
                    break;
                }
                case onProfileUpdate: {
                    try {
                        String name = obj.getString("userName");
                        String presence = obj.getString("presence");
                        repository.setMyName(name);
                        repository.setPresence(presence);

                        for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                            onClientEvent.onProfileUpdate(name, presence);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case onChatMessageReceived: {
                    try {
                        String chatRoomID = obj.getString("chatRoomID");
                        String senderID = obj.getString("senderID");
                        String senderName = obj.getString("senderName");

                        // A message for an unknown room creates the room from the whole message
                        // JSON, stores it and announces onChatRoomAdded before the text is
                        // delivered.
                        ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);

                        if (chatRoom == null) {
                            chatRoom = new ProPTTChatRoom(this);
                            chatRoom.updateChatRoomInfo(jsonMessage);
                            repository.getChatRooms().put(chatRoomID, chatRoom);

                            for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                                onClientEvent.onChatRoomAdded(chatRoom);
                            }
                        }

                        DLog.log(TAG, "#### onMessageReceived onChatMessageReceived #####");
                        DLog.log(TAG, "chatRoomID : " + chatRoomID);
                        DLog.log(TAG, "senderID : " + senderID);
                        DLog.log(TAG, "senderName : " + senderName);
                        // Only type 0, text, is handled here; other types are logged and dropped.
                        // Images reach rooms through data items in handleDataEvent.
                        int messageType = obj.getInt("messageType");
                        DLog.log(TAG, "messageType : " + messageType);

                        if (messageType == 0) {
                            String message = obj.getString("message");
                            DLog.log(TAG, "chatRoom : " + chatRoom);
                            if (chatRoom != null) {
                                chatRoom.onMessageReceived(senderID, senderName, message);
                            }
                            DLog.log(TAG, "message : " + message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case onChannelUpdate: {
                    // Only a channel already in the map is updated, and listeners are notified
                    // with whatever the lookup returned.
                    int channelID = obj.getInt("channelID");
                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        channel.updateChannelInfo(obj.toString());
                    }

                    for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                        onClientEvent.onChannelUpdate(channel);
                    }
                    break;
                }
                case onSlotChanged: {
                    // Every field except slotType is optional, and absent ones keep these
                    // defaults; a payload without channelID therefore looks up channel 0.
                    int channelID = 0;
                    String channelName = "";
                    String channelNo = "";
                    boolean isForeground = false;
                    boolean isConnected = false;

                    int slotType = obj.getInt("slotType");

                    if (obj.has("channelID")) {
                        channelID = obj.getInt("channelID");
                    }
                    if (obj.has("channelName")) {
                        channelName = obj.getString("channelName");
                    }
                    if (obj.has("channelNo")) {
                        channelNo = obj.getString("channelNo");
                    }
                    if (obj.has("foreground")) {
                        isForeground = obj.getBoolean("foreground");
                    }
                    if (obj.has("connected")) {
                        isConnected = obj.getBoolean("connected");
                    }

                    DLog.log(TAG, "#### onMessageReceived onSlotChanged #####");
                    DLog.log(TAG, "channelID : " + channelID);
                    DLog.log(TAG, "channelName : " + channelName);
                    DLog.log(TAG, "channelNo : " + channelNo);
                    DLog.log(TAG, "isForeground : " + isForeground);
                    DLog.log(TAG, "isConnected : " + isConnected);
                    DLog.log(TAG, "slotType : " + slotType);

                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        channel.updateChannelInfo(obj.toString());
                    }

                    for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                        onClientEvent.onSlotChanged(channel);
                    }
                    break;
                }
                case onWearableDestroy: {
                    // Stops this service through the intent built in onCreate.
                    stopService(serviceIntent);
                    break;
                }
                case onAppIsRunning: {
                    // Only a running app leads on to getMyInfo. Otherwise listeners just hear
                    // false, and the handshake stops here.
                    boolean appIsRunning = obj.getBoolean("appIsRunning");
                    for (ProPTTClientEvents event : client.getEvents()) {
                        event.onAppIsRunning(appIsRunning);
                    }
                    if (appIsRunning) {
                        client.getMyInfo();
                    }
                    break;
                }
                case onSlotList: {
                    // The repository's list is cleared in place, so every holder of that list sees
                    // it rebuilt. If parsing fails midway, the list keeps only the entries added
                    // so far.
                    List<ProPTTChannel> slotList = repository.getSlotList();
                    slotList.clear();
                    try {
                        JSONArray array = obj.getJSONArray("channel");
                        // foregroundSlotType is taken from the foreground channel before the loop,
                        // and it is 0 when no foreground channel is set.
                        int foregroundSlotType = 0;
                        ProPTTChannel foregroundChannel = repository.getForegroundChannel();
                        if (foregroundChannel != null) {
                            foregroundSlotType = foregroundChannel.getSlotType();
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject channelObj = array.getJSONObject(i);
                            int channelID = channelObj.getInt("channelID");
                            DLog.log(TAG, "#### onDataChanged onSlotList #####");
                            DLog.log(TAG, "channelID : " + channelID);
                            // Known channel objects are reused and updated, keeping their
                            // listeners, and unseen IDs get a new channel in the map. Example: IDs
                            // [5,7] with only 5 known updates 5, creates 7, and the slot list
                            // becomes [5,7] in array order.
                            ProPTTChannel channel = repository.getChannels().get(channelID);
                            if (channel == null) {
                                channel = new ProPTTChannel(this);
                                repository.getChannels().put(channelID, channel);
                            }
                            channel.updateChannelInfo(channelObj.toString());
                            slotList.add(channel);
                        }

                        for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                            onClientEvent.onSlotLists(slotList, foregroundSlotType);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Called even when parsing failed, so the handshake still moves on to the chat
                    // room list.
                    client.getChatRoomList();
                    break;
                }
                case onChatRoomList: {
                    try {
                        // Known rooms are not updated from this list, and rooms absent from it
                        // stay in the map. Listeners get every stored room, in the map's value
                        // order.
                        JSONArray array = obj.getJSONArray("chatRoom");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject chatRoomObj = array.getJSONObject(i);
                            String chatRoomID = chatRoomObj.getString("chatRoomID");

                            DLog.log(TAG, "#### onMessageReceived onChatRoomList #####");
                            DLog.log(TAG, "chatRoomID : " + chatRoomID);

                            ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);
                            DLog.log(TAG, "PathChatList chatRoom : " + chatRoom);
                            if (chatRoom == null) {
                                chatRoom = new ProPTTChatRoom(this);
                                chatRoom.updateChatRoomInfo(chatRoomObj.toString());
                                repository.getChatRooms().put(chatRoomID, chatRoom);
                            }
                        }

                        // The values are copied into a new list, so listeners get a snapshot
                        // rather than a view of the map.
                        ArrayList<ProPTTChatRoom> newChatRooms = new ArrayList<ProPTTChatRoom>(repository.getChatRooms().values());

                        for (ProPTTClientEvents onClientEvent: client.getEvents()) {
                            onClientEvent.onChatRoomLists(newChatRooms);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    client.isConnected();
                    break;
                }
                // For a known room, availability is decided by isConnected after the update, and
                // each room listener gets exactly one of the two callbacks. Unknown rooms are
                // ignored.
                case onChatRoomAvailable: {
                    try {
                        String chatRoomID = obj.getString("chatRoomID");
                        ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);
                        if (chatRoom != null) {
                            chatRoom.updateChatRoomInfo(obj.toString());
                            for (ProPTTChatRoomEvents chatRoomEvents : chatRoom.getEvents()) {
                                if (chatRoom.isConnected()) {
                                    chatRoomEvents.onChatRoomAvailable();
                                } else {
                                    chatRoomEvents.onChatRoomUnAvailable();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case onAddedSlot: {
                    // channelID, channelName and foreground are required; a missing one jumps to
                    // the outer catch before anything changes.
                    int channelID = obj.getInt("channelID");
                    String channelName = obj.getString("channelName");
                    boolean isForeground = obj.getBoolean("foreground");

                    // A known channel is not updated and does not change the foreground channel,
                    // but listeners still get onSlotAdded with the stored object.
                    ProPTTChannel addedChannel = repository.getChannels().get(channelID);

                    if (addedChannel == null) {
                        addedChannel = new ProPTTChannel(this);
                        repository.getChannels().put(channelID, addedChannel);

                        addedChannel.updateChannelInfo(obj.toString());

                        if (isForeground) {
                            repository.setForegroundChannel(addedChannel);
                        }
                    }
                    DLog.log(TAG, "getSlotList : " + repository.getSlotList());
                    for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                        onClientEvent.onSlotAdded(addedChannel);
                    }

                    // slotType is read after onSlotAdded, so a payload without it announces the
                    // slot but creates no chat room.
                    int slotType = obj.getInt("slotType");
                    String chatRoomID = null;
                    // slot type 3 carries its own chat room id
                    if (slotType == 3) {
                        chatRoomID = obj.getString("channelID11");
                    } else {
                        // Otherwise the room key is the channel ID's decimal string; for example,
                        // channel 12 gives room "12".
                        chatRoomID = Integer.toString(channelID);
                    }
                    ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);
                    if (chatRoom == null) {
                        try {
                            // A missing room is built from a minimal JSON: chatRoomType 1 for slot
                            // type 3 and 0 otherwise, plus the room ID and the channel name. It is
                            // stored and announced even if building that JSON throws.
                            chatRoom = new ProPTTChatRoom(this);
                            JSONObject channelObj = new JSONObject();
                            channelObj.put("chatRoomType", slotType == 3 ? 1 : 0);
                            channelObj.put("chatRoomID", chatRoomID);
                            channelObj.put("chatRoomName", channelName);

                            chatRoom.updateChatRoomInfo(channelObj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        repository.getChatRooms().put(chatRoomID, chatRoom);

                        for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                            onClientEvent.onChatRoomAdded(chatRoom);
                        }
                    }
                    break;
                }
                case onRemovedSlot: {
                    // All six keys are required, though only channelID is used beyond logging; a
                    // missing one skips the whole removal.
                    int channelID = obj.getInt("channelID");
                    String channelName = obj.getString("channelName");
                    String channelNo = obj.getString("channelNo");
                    boolean isForeground = obj.getBoolean("foreground");
                    boolean isConnected = obj.getBoolean("connected");
                    int slotType = obj.getInt("slotType");

                    ProPTTChannel channel = repository.getChannels().get(channelID);

                    DLog.log(TAG, "#### onMessageReceived onRemovedSlot #####");
                    DLog.log(TAG, "channelID : " + channelID);
                    DLog.log(TAG, "channelName : " + channelName);
                    DLog.log(TAG, "channelNo : " + channelNo);
                    DLog.log(TAG, "isForeground : " + isForeground);
                    DLog.log(TAG, "isConnected : " + isConnected);
                    DLog.log(TAG, "slotType : " + slotType);

                    // The channel leaves the map, but repository.getSlotList() is not changed
                    // here. Listeners receive the removed object, or null for an unknown ID.
                    repository.getChannels().remove(channelID);
                    for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                        onClientEvent.onSlotRemoved(channel);
                    }
                    DLog.log(TAG, "PathRemoveSlot3 : " + channel + " " + repository.getSlotList());

                    // Only the room keyed by the channel ID's decimal string is considered, and it
                    // is removed only while it holds no messages, so rooms with history outlive
                    // their slot.
                    String chatRoomID = Integer.toString(channelID);
                    ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);
                    if (chatRoom != null && chatRoom.getMessages().size() == 0) {
                        repository.getChatRooms().remove(chatRoomID);
                        for (ProPTTClientEvents onClientEvent : client.getEvents()) {
                            onClientEvent.onChatRoomRemoved(chatRoom);
                        }
                    }

                    // The match is by channel ID, so the foreground is cleared even when it is a
                    // different object carrying the same ID.
                    if (repository.getForegroundChannel() != null) {
                        if (repository.getForegroundChannel().getChannelID() == channelID) {
                            repository.clearForgroundChannel();
                        }
                    }
                    break;
                }
                case onRequestLock: {
                    int channelID = obj.getInt("channelID");
                    int emergencyTot = obj.getInt("emergencyTot");

                    // Lock requests, and cancellations below, reach only the channel's own
                    // listeners, and only for channels in the map.
                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        for (ProPTTChannelEvents chEvent: channel.getEvents()) {
                            chEvent.onRequestLock(channel, emergencyTot);
                        }
                    }
                    break;
                }
                case onRequestLockCanceled: {
                    int channelID = obj.getInt("channelID");

                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        for (ProPTTChannelEvents chEvent: channel.getEvents()) {
                            chEvent.onRequestLockCanceled(channel);
                        }
                    }
                    break;
                }
                case onLocked: {
                    int channelID = obj.getInt("channelID");
                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    // lockIndex is read before the channel check, so it is required even for
                    // unknown channels.
                    int lockIndex = obj.getInt("lockIndex");
                    if (channel != null) {
                        int lockType = -1;
                        String lockerID = obj.getString("lockerID");
                        String lockerName = obj.getString("lockerName");
                        lockType = obj.getInt("lockType");
                        // A lock naming this user starts a transmission; a lock by anyone else
                        // only sets the last-PTT flag.
                        if (lockerID.equals(repository.getMyID())) {
                            repository.setLockedByMe(true);
                            // Set before the thread starts, so an unlock arriving while the
                            // channel is still opening finds it true and can clear it.
                            transmitting = true;

                            // Runs on a new thread because Tasks.await blocks, and it throws
                            // IllegalStateException on the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Node> nodes = null;

                                    try {
                                        nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // If getConnectedNodes failed, nodes is still null here and
                                    // no channel is opened.
                                    if (nodes == null) {
                                        return;
                                    }
                                    for (Node node : nodes) {
                                        // A channel is opened to each connected node, with the
                                        // Lock constant's name as its path. Each success
                                        // overwrites transferChannel and os, and
                                        // startAudioCapturer restarts capture, so with several
                                        // nodes the audio ends up on the last successful one.
                                        Task<ChannelClient.Channel> task = Wearable.getChannelClient(getApplicationContext()).openChannel(node.getId(), WearableConst.RequestMessage.Lock.toString());

                                        try {
                                            Tasks.await(task);
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // If the await failed, the task is not successful and this
                                        // node is skipped.
                                        if (task.isSuccessful()) {
                                            transferChannel = task.getResult();

                                            // If getting the stream fails, os stays null; capture
                                            // still starts, but onAudioCapturedData drops every
                                            // buffer.
                                            OutputStream os = null;
                                            try {
                                                Task<OutputStream> outputStreamTask = Wearable.getChannelClient(getApplicationContext()).getOutputStream(transferChannel);
                                                os = Tasks.await(outputStreamTask);
                                            } catch (ExecutionException e) {
                                                e.printStackTrace();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // Shares the monitor with endTransmission, so checking
                                            // transmitting, publishing os and starting capture
                                            // cannot interleave with an unlock.
                                            synchronized (WearableService.this) {
                                                // An unlock that arrived meanwhile has already
                                                // ended the transmission.
                                                if (!transmitting) {
                                                    Wearable.getChannelClient(getApplicationContext()).close(task.getResult());
                                                    return;
                                                }
                                                WearableService.this.os = os;

                                                startAudioCapturer();
                                            }
                                        }
                                    }
                                }
                            }).start();
                        } else {
                            repository.setLastPTTExist(true);
                        }
                        // With no foreground channel, only the locked channel is told. If the
                        // foreground is that channel, it gets channelLocked; otherwise the
                        // foreground gets foregroundChannelLocked and the locked channel gets
                        // channelLocked.
                        if (repository.getForegroundChannel() != null) {
                            if (repository.getForegroundChannel().equals(channel)) {
                                repository.getForegroundChannel().channelLocked(lockIndex, lockerID, lockerName, lockType);
                            } else {
                                repository.getForegroundChannel().foregroundChannelLocked(lockIndex, lockerID, lockerName, lockType);
                                channel.channelLocked(lockIndex, lockerID, lockerName, lockType);
                            }
                        } else {
                            channel.channelLocked(lockIndex, lockerID, lockerName, lockType);
                        }
                    }
                    break;
                }
                case onUnlocked: {
                    int channelID = obj.getInt("channelID");
                    int lockIndex = obj.getInt("lockIndex");
                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        String lockerID = obj.getString("lockerID");
                        String lockerName = obj.getString("lockerName");

                        // Only an unlock by this user at lockIndex 0 ends the transmission; this
                        // user's unlocks at other indexes only update the channels.
                        if (lockerID.equals(repository.getMyID()) && lockIndex == 0) {
                            repository.setLockedByMe(false);

                            endTransmission();
                        }

                        // The foreground channel hears every unlock first, then the unlocked
                        // channel itself is told.
                        if (repository.getForegroundChannel() != null) {
                            repository.getForegroundChannel().channelUnlocked(lockIndex, lockerID, lockerName);
                        }

                        channel.channelUnlocked(lockIndex, lockerID, lockerName);
                    }
                    break;
                }
                case onJoined: {
                    // Joins, and leaves below, for unknown channels are ignored; joinedUserCount
                    // is passed on as sent.
                    int channelID = obj.getInt("channelID");
                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        String userID = obj.getString("userID");
                        String userName = obj.getString("userName");
                        int joinedUserCount = obj.getInt("joinedUserCount");

                        channel.channelJoined(userID, userName, joinedUserCount);
                    }
                    break;
                }
                case onLeaved: {
                    int channelID = obj.getInt("channelID");
                    ProPTTChannel channel = repository.getChannels().get(channelID);
                    if (channel != null) {
                        String userID = obj.getString("userID");
                        String userName = obj.getString("userName");
                        int joinedUserCount = obj.getInt("joinedUserCount");

                        channel.channelLeaved(userID, userName, joinedUserCount);
                    }
                    break;
                }
                case onCallStart: {
                    // isCall is stored first, and then each slot's channel hears channelCallStart.
                    boolean isCall = obj.getBoolean("isCall");
                    repository.setIsCalling(isCall);

                    // Each slot is looked up again in the channel map; a slot whose channel was
                    // removed from the map makes the lookup null and is skipped.
                    for (int i = 0; i < repository.getSlotList().size(); i++) {
                        ProPTTChannel channel = repository.getChannels().get(repository.getSlotList().get(i).getChannelID());
                        if (channel == null) {
                            continue;
                        }
                        DLog.log(TAG, "onCallStart channel : " + channel.getChannelName());
                        channel.channelCallStart();

                    }
                    break;
                }
                case onCallEnd: {
                    DLog.log(TAG, "onCallEnd : ");
                    boolean isCall = obj.getBoolean("isCall");
                    repository.setIsCalling(isCall);

                    // Same lookup and skip rule as the call-start loop, ending the call on each
                    // slot's channel.
                    for (int i = 0; i < repository.getSlotList().size(); i++) {
                        ProPTTChannel channel = repository.getChannels().get(repository.getSlotList().get(i).getChannelID());
                        if (channel == null) {
                            continue;
                        }
                        channel.channelCallEnd();
                    }
                    break;
                }
                case onVideoShared: {
                    DLog.log(TAG, "onVideoShared : ");
                    // Each array entry names a channel and the sharing user. Unknown channel IDs
                    // are skipped, and the channel object is passed to its own method along with
                    // the user ID.
                    JSONArray array = obj.getJSONArray("channel");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject channelObj = array.getJSONObject(i);
                        int channelID = channelObj.getInt("channelID");
                        ProPTTChannel channel = repository.getChannels().get(channelID);
                        if (channel != null) {
                            channel.channelVideoShared(channel, channelObj.getString("userID"));
                        }
                    }
                    break;
                }
                case onVideoUnshared: {
                    DLog.log(TAG, "onVideoUnshared : ");

                    // Same per-entry lookup as the shared case, without a user ID.
                    JSONArray array = obj.getJSONArray("channel");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject channelObj = array.getJSONObject(i);
                        int channelID = channelObj.getInt("channelID");
                        ProPTTChannel channel = repository.getChannels().get(channelID);
                        if (channel != null) {
                            channel.channelVideoUnshared(channel);
                        }
                    }
                    break;
                }
                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches one changed data item by its URI path: chat availability, profile image, and any
     * other path as a chat message.
     */
    private void handleDataEvent(DataItem dataItem) {
        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
        String path = dataMapItem.getUri().getPath();
        DataMap dataMap = dataMapItem.getDataMap();

        DLog.log(TAG, "handleDataEvent path : " + path);

        if (path.equals("/PathChatAvailable")) {
            String chatRoomID = dataMap.getString("chatRoomID");
            boolean isConnected = dataMap.getBoolean("connected");

            ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);

            if (chatRoom != null) {
                try {
                    // Only the connected flag is passed to updateChatRoomInfo; the room's
                    // isConnected then picks which callback the listeners get.
                    JSONObject channelObj = new JSONObject();
                    channelObj.put("connected", isConnected);
                    chatRoom.updateChatRoomInfo(channelObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for (ProPTTChatRoomEvents chatRoomEvents : chatRoom.getEvents()) {
                    if (chatRoom.isConnected()) {
                        chatRoomEvents.onChatRoomAvailable();
                    } else {
                        chatRoomEvents.onChatRoomUnAvailable();
                    }
                }
            }
        } else if (path.equals("/PathProfileImage")) {
            Asset asset = dataMap.getAsset("image");

            DLog.log(TAG, "asset : " + asset);

            // Loading blocks on Tasks.await, so it runs on a new thread, and the listener
            // callbacks run on that thread as well. The bitmap is loaded again for each listener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (ProPTTClientEvents clientEvents : client.getEvents()) {
                        if (asset == null) {
                            clientEvents.onProfileImageReceived(null);
                        } else {
                            clientEvents.onProfileImageReceived(loadBitmapFromAsset(asset));
                        }
                    }
                }
            }).start();
        } else {
            // Every other path is treated as a chat message. An unknown room is created empty and
            // stored, but unlike the message-path case it is not announced to client listeners.
            String chatRoomID = dataMap.getString("chatRoomID");
            String chatRoomName = dataMap.getString("chatRoomName");
            String senderID = dataMap.getString("senderID");
            String senderName = dataMap.getString("senderName");

            ProPTTChatRoom chatRoom = repository.getChatRooms().get(chatRoomID);

            if (chatRoom == null) {
                chatRoom = new ProPTTChatRoom(this);
                repository.getChatRooms().put(chatRoomID, chatRoom);
            }

            DLog.log(TAG, "#### onMessageReceived onChatMessageReceived #####");
            DLog.log(TAG, "chatRoomID : " + chatRoomID);
            DLog.log(TAG, "senderID : " + senderID);
            DLog.log(TAG, "senderName : " + senderName);
            int messageType = dataMap.getInt("messageType");
            DLog.log(TAG, "messageType : " + messageType);

            // Type 0 carries text and type 1 an image asset, which is passed to the room without
            // being loaded; other types are ignored.
            if (messageType == 0) {
                String message = dataMap.getString("message");
                DLog.log(TAG, "chatRoom : " + chatRoom);
                if (chatRoom != null) {
                    chatRoom.onMessageReceived(senderID, senderName, message);
                }
                DLog.log(TAG, "message : " + message);
            } else if (messageType == 1) {
                Asset asset = dataMap.getAsset("image");
                if (chatRoom != null) {
                    chatRoom.onImageReceived(senderID, senderName, asset);
                }
            }
        }
    }

    /**
     * Only TYPE_CHANGED events are handled, in buffer order on the callback thread; deletions are
     * logged and skipped.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);

        for (DataEvent dataEvent: dataEventBuffer) {
            DLog.log(TAG, "onDataChanged dataEvent.getType() : " + dataEvent.getType());

            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                handleDataEvent(dataEvent.getDataItem());
            }
        }
    }

    /**
     * Peer changes are only logged; connectedNode is not changed here.
     */
    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);

        DLog.log(TAG, "onPeerConnected node : " + node.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);

        DLog.log(TAG, "onPeerDisconnected node : " + node.getDisplayName());
    }

    /**
     * Channel opens and closes, the lock channel's included, are only logged.
     */
    @Override
    public void onChannelOpened(Channel channel) {
        super.onChannelOpened(channel);

        DLog.log(TAG, "onChannelOpened channel : " + channel.getNodeId());
    }

    @Override
    public void onChannelClosed(Channel channel, int i, int i1) {
        super.onChannelClosed(channel, i, i1);

        DLog.log(TAG, "onChannelClosed channel : " + channel.getNodeId());
    }

    /**
     * Input and output closure go to the base class with no local action.
     */
    @Override
    public void onInputClosed(Channel channel, int i, int i1) {
        super.onInputClosed(channel, i, i1);
    }

    @Override
    public void onOutputClosed(Channel channel, int i, int i1) {
        super.onOutputClosed(channel, i, i1);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the start intent
     * itself is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Stopping first turns a second start into a restart; this happens when the lock thread starts
     * capture for more than one node.
     */
    private void startAudioCapturer() {
        stopAudioCapturer();

        audioCapturer.start();
    }

    private void stopAudioCapturer() {
        if (audioCapturer != null) {
            audioCapturer.stop();
        }
    }

    /**
     * Capture errors are ignored, and transmission state is left unchanged.
     */
    @Override
    public void onAudioCaptureError(int errno) { }

    /**
     * Writes the first bufferLen bytes of each captured buffer to the current lock stream; while
     * there is no stream, the buffer is dropped.
     */
    @Override
    public void onAudioCapturedData(QueueElement elem) {
        if (os != null) {
            try {
                os.write(elem.buffer, 0, elem.bufferLen);
            } catch (Exception e) {
                e.printStackTrace();

                audioCapturer.stop();
            }
        }
    }

    /**
     * Blocks on the Data Layer to get the asset's file descriptor, so it must run off the main
     * thread and after onCreate has set context. Returns null when that fetch fails; decodeStream
     * also returns null for data it cannot decode.
     */
    public static Bitmap loadBitmapFromAsset(Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }

        Task<DataClient.GetFdForAssetResponse> task = Wearable.getDataClient(context).getFdForAsset(asset);

        InputStream assetInputStream = null;
        try {
            assetInputStream = Tasks.await(task).getInputStream();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (assetInputStream == null) {
            return null;
        }

        return BitmapFactory.decodeStream(assetInputStream);
    }

    /**
     * Sends the path and the JSON text to every connected node from a new thread and returns at
     * once. The lock covers only starting the thread, not the sends.
     */
    public static synchronized void sendMessageToPhone(String path, JSONObject msg, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DLog.log("WearableService", "sendMessageToPhone : " + (msg != null ? msg.toString() : ""));
                List<Node> nodes = null;

                try {
                    nodes = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                DLog.log("WearableService", "nodes.getNodes() : " + nodes);

                // If getConnectedNodes failed, nodes is null and nothing is sent;
                // with no nodes nothing is sent and connectedNode keeps its old value.
                if (nodes == null) {
                    return;
                }
                for (Node node : nodes) {

                    byte[] rawData = null;
                    // A null msg sends a null payload, which the onMessageReceived side reads as
                    // empty.
                    if (msg != null) {
                        rawData = msg.toString()
                                .getBytes();
                    }

                    try {
                        Tasks.await(Wearable.getMessageClient(context).sendMessage(node.getId(), path, rawData));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Set after each send attempt, whether or not it succeeded, so after the loop
                    // connectedNode is the last node in the list.
                    connectedNode = node;
                }
            }
        }).start();
    }
}
