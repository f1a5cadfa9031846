/*
 * Bridges a paired watch and the phone's push-to-talk state, using the Google Play services
 * Wearable API. Watch requests arrive in onMessageReceived, where the message path is turned into
 * a SignalTypes.Command. Some handlers answer with JSON messages through broadcastMessage. Some
 * push chat history and images as data items through putDataItem. Others act on channels and chats
 * held in the shared PTTRepository2 and notify tracked activities. Other parts of the app start
 * this service with an intent whose action, "ActionMessage" or "ActionData", selects
 * broadcastMessage or sendDataRequest. A channel opened by the watch streams raw audio into the
 * foreground channel's sink on its own thread. The appState and appSettings fields set in onCreate
 * are shared by every handler, and the blocking Tasks.await calls run only on worker threads.
 */
package com.lorletra.proptt.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.SparseArray;

import com.lorletra.propttsdk.events.PTTClientEvent;
import app.model.ChannelEventReporter;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.SignalTypes;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.FileNode;
import app.model2.UserProfile;
import app.util2.ActivityTracker;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.lorletra.proptt.R;
import com.lorletra.proptt.ui.IntroActivity;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.propttsdk.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives watch events both as a WearableListenerService and as a listener added to the data and
 * message clients in onCreate. onDestroy removes it from those two clients.
 */
public class WearableListener extends WearableListenerService implements DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener{

    /**
     * These fields keep only the most recently started thread of each kind. Starting a new thread
     * overwrites the reference and does not stop the old one; a new send thread waits for it, so
     * the watch hears the events in the order they came.
     */
    private Thread sendThread, streamThread, messageThread, dataThread;
    private String pendingMessage = null;
    /**
     * Log tag taken from the runtime class name, used by every DLog call here.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Kept in a field so the same callback object is the one registered with channelClient in
     * onCreate.
     */
    private ChannelClient.ChannelCallback channelCallback;
    private ChannelClient channelClient;
    /**
     * Set in onCreate and read by nearly every command handler, including ones running on worker
     * threads. The handlers assume onCreate has already run.
     */
    private PTTRepository2 appState;
    /**
     * Read only by the ConnectState handler, to choose the disconnect reason it reports.
     */
    private PttPreferences appSettings;

    /**
     * The quality argument has no effect for PNG, which is lossless, so the whole image is copied
     * into the asset. A null bitmap, which decodeFile returns for a missing or unreadable file,
     * gives a null asset, so the message still goes to the watch, without its picture.
     */
    private Asset bitmapToAsset(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * Copies each entry of a raw map into a new JSONObject. Keys are cast to String, so a
     * non-String key throws ClassCastException, and that exception is not caught here. A
     * JSONException from put, which comes from a null key or a non-finite number such as NaN,
     * skips only that entry. For example {"a":1, "b":NaN} gives {"a":1}. On Android a null value
     * removes the key rather than storing it.
     */
    public static JSONObject mapToJson(Map map) {
        JSONObject json = new JSONObject();
        for (Map.Entry pair : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) pair.getKey();
            Object value = pair.getValue();
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Serialises the rooms from collectChatRooms as {"chatRoom":[...]} and sends it to every
     * connected watch as an onChatRoomList message. Channel rooms get chatRoomType 0, a string
     * chatRoomID and a channelNo. One-to-one rooms get chatRoomType 1 and no channelNo. For a
     * channel, lastUpdateDate is filled from getLastTalkText.
     */
    private void sendChatRoomList() {
        try {
            JSONObject jsonParent = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            List chatList = collectChatRooms();
            for (int i = 0; i < chatList.size(); i++) {
                JSONObject jsonChat = new JSONObject();
                Object obj = chatList.get(i);
                if (obj instanceof ProPttChannel) {
                    ProPttChannel channel = (ProPttChannel)obj;
                    jsonChat.put("chatRoomID", Integer.toString(channel.getChannelId()));
                    jsonChat.put("chatRoomName", channel.getDisplayName());
                    jsonChat.put("lastUpdateDate", channel.getLastTalkText());
                    jsonChat.put("chatRoomType", 0);
                    // When the last notice equals the StateBarNotice string, the Image string is
                    // sent in its place. Any other text is passed through unchanged. A null notice
                    // throws here, which abandons the whole list.
                    String lastContent = channel.getLastNotice().equals(getString(R.string.StateBarNotice)) ? getString(R.string.Image) : channel.getLastNotice();
                    jsonChat.put("lastUpdateContent", lastContent);
                    jsonChat.put("channelNo", channel.getChannelNo());
                }else if (obj instanceof OneToOneChat) {
                    OneToOneChat oneToOneChat = (OneToOneChat)obj;
                    jsonChat.put("chatRoomID", oneToOneChat.getChatRoomId());
                    jsonChat.put("chatRoomName", oneToOneChat.getChatRoomName());
                    jsonChat.put("lastUpdateDate", oneToOneChat.getLastUpdateDate());
                    jsonChat.put("chatRoomType", 1);
                    String lastContent = oneToOneChat.getLastUpdateContent().equals(getString(R.string.StateBarNotice)) ? getString(R.string.Image) : oneToOneChat.getLastUpdateContent();
                    jsonChat.put("lastUpdateContent", lastContent);
                }
                // An element that is neither type still takes its index here as an empty
                // object. Any exception aborts the whole
                // list, and nothing is sent.
                jsonArray.put(i, jsonChat);
            }
            jsonParent.put("chatRoom", jsonArray);
            broadcastMessage(SignalTypes.ServerEvent.onChatRoomList.toString(), jsonParent.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises every slot in the repository's SparseArray as {"channel":[...]}, visiting the
     * slots by dense index with valueAt, and sends the result as an onSlotList message. A null
     * slot value throws, and then nothing is sent.
     */
    private void sendSlotList() {
        try {
            JSONObject jsonParent = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            SparseArray<ProPttChannel> slots = appState.getSlots();
            for (int i = 0; i < slots.size(); i++) {
                ProPttChannel channel = slots.valueAt(i);
                JSONObject jsonChat = new JSONObject();
                jsonChat.put("channelID", channel.getChannelId());
                jsonChat.put("channelName", channel.getDisplayName());
                jsonChat.put("channelNo", channel.getChannelNo());
                jsonChat.put("foreground", channel.isForeground());
                jsonChat.put("connected", channel.isConnected());
                jsonChat.put("slotType", channel.getSlotType());
                // The count sent as joinedUserCount is the size of getAllowedChannels, not a
                // separate user tally.
                jsonChat.put("joinedUserCount", channel.getAllowedChannels().size());
                jsonChat.put("tot", channel.getTot());
                jsonChat.put("presentTot", channel.getTotSeconds());
                jsonChat.put("lockState", channel.getNormalLockStatus());
                jsonChat.put("masterlockState", channel.getMasterLock());
                jsonChat.put("isVideoShare", channel.isVideoShare());
                jsonChat.put("channelID11", channel.getSecondaryChannelId());
                // The map from getBusyUsers goes through mapToJson, so entries that cannot be
                // stored in JSON are dropped rather than failing the list.
                jsonChat.put("receiverUsers", mapToJson(channel.getBusyUsers()));
                jsonChat.put("lastLockerName", channel.getLastLockerName());
                jsonChat.put("lastMasterLockerName", channel.getLastMasterLockerName());

                // Only a repository lock index of 1 on a locked channel is reported. A lock index
                // of 1 on a locked channel sends 1. A lock index of 2, or any unlocked channel,
                // sends 0.
                if (appState.getLockIndex() == 1 && channel.isLocked()) {
                    jsonChat.put("lockIndex", appState.getLockIndex());
                } else {
                    jsonChat.put("lockIndex", 0);
                }

                jsonArray.put(i, jsonChat);
            }
            jsonParent.put("channel", jsonArray);
            broadcastMessage(SignalTypes.ServerEvent.onSlotList.toString(), jsonParent.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The channel IDs from getChatChannelIds are resolved against the channel map. Channels of
     * type "1" are reported through their one-to-one chat, and IDs with no loaded channel are
     * dropped. All entries of the one-to-one map are then appended. A chat already reached through
     * a type-"1" channel is not added again, and a map lookup that finds nothing adds nothing.
     */
    private List collectChatRooms() {
        List<Integer> groupChatIds = ProPttChannel.getChannelIdsForChat(this);
        List groupChats = new ArrayList();
        for(Integer id : groupChatIds) {
            ProPttChannel groupChat = appState.getChannels().get(id.intValue());
            if(groupChat != null) {
                if(groupChat.getChannelType().equals("1")) {
                    OneToOneChat oneToOneChat = groupChat.getRemoteChannel();
                    if(oneToOneChat != null) {
                        groupChats.add(oneToOneChat);
                    }
                    else {
                        oneToOneChat = appState.getOneToOneChats().get(groupChat.getSecondaryChannelId());
                        if(oneToOneChat != null) {
                            groupChats.add(oneToOneChat);
                        }
                    }
                }
                else {
                    groupChats.add(groupChat);
                }
            }
        }
        Collection<OneToOneChat> oneToOnes = appState.getOneToOneChats().values();
        for(OneToOneChat oneToOneChat : oneToOnes) {
            if(!groupChats.contains(oneToOneChat)) {
                groupChats.add(oneToOneChat);
            }
        }
        return groupChats;
    }

    /**
     * Returns a new list, so listeners can be called while ActivityTracker's own list changes. The
     * cast throws if a tracked activity does not implement PTTClientEvent.
     */
    public List getUiListeners() {
        List listeners = new ArrayList();
        List foregroundListeners = ActivityTracker.getInstance().getActivities();
        for(int i = 0; i < foregroundListeners.size(); i++) {
            PTTClientEvent listener = (PTTClientEvent)foregroundListeners.get(i);
            listeners.add(listener);
        }
        return listeners;
    }

    /**
     * Starts a new thread for each request and stores it in dataThread, overwriting the reference
     * to any earlier thread. Unlike broadcastMessage, these threads do not wait for each other, so
     * items put in quick succession may reach the data layer in any order. A null request starts a
     * thread that does nothing.
     */
    protected void putDataItem(final PutDataMapRequest mapRequest) {
        dataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mapRequest != null) {
                    try {
                        PutDataRequest request = mapRequest.asPutDataRequest();
                        // Marked urgent, so the data layer delivers the item promptly rather than
                        // batching it.
                        request.setUrgent();

                        // The result of this read is discarded. It only delays the put until the
                        // read completes, and a failed read skips the put, because the exception
                        // jumps to the catch.
                        Tasks.await(Wearable.getDataClient(getApplicationContext()).getDataItem(mapRequest.getUri()));
                        DataItem result = Tasks.await(Wearable.getDataClient(getApplicationContext()).putDataItem(request));
                        DLog.log(tag, "putDataItem dataMap : " + mapRequest.getUri() + " result : " + result);

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });
        dataThread.start();
    }

    /**
     * Turns a JSON event into a data item, on a new thread stored in messageThread. Only
     * onChatMessageReceived, onChatRoomAvailable and onProfileImage produce an item, and any other
     * path sends nothing. A missing JSON key throws JSONException into the outer catch, so nothing
     * is sent for that event.
     */
    protected void sendDataRequest(final String path, final String json) {

        try {
            messageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        PutDataMapRequest mapRequest = null;

                        if (path.equals(SignalTypes.ServerEvent.onChatMessageReceived.toString())) {
                            int messageType = jsonObject.getInt("messageType");

                            // Text messages, meaning any messageType other than 1, always use the
                            // same "/PathMessage" URI, so each one replaces the previous item
                            // there. Image messages append the current milliseconds to
                            // "/PathImage", which makes each image a separate item unless two are
                            // created in the same millisecond.
                            if (messageType != 1) {
                                mapRequest = PutDataMapRequest.create("/PathMessage");
                                mapRequest.getDataMap().putString("chatRoomID", jsonObject.getString("chatRoomID"));
                                mapRequest.getDataMap().putString("senderID", jsonObject.getString("senderID"));
                                mapRequest.getDataMap().putString("senderName", jsonObject.getString("senderName"));
                                mapRequest.getDataMap().putString("message", jsonObject.getString("message"));
                                mapRequest.getDataMap().putInt("messageType", messageType);
                            } else {
                                mapRequest = PutDataMapRequest.create("/PathImage" + System.currentTimeMillis());
                                mapRequest.getDataMap().putString("chatRoomID", jsonObject.getString("chatRoomID"));
                                mapRequest.getDataMap().putString("senderID", jsonObject.getString("senderID"));
                                mapRequest.getDataMap().putString("senderName", jsonObject.getString("senderName"));
                                mapRequest.getDataMap().putInt("messageType", messageType);

                                String filePath = jsonObject.getString("image");
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                    mapRequest.getDataMap().putAsset("image", bitmapToAsset(bitmap));
                                } catch (OutOfMemoryError ome) {
                                    try {
                                        DLog.log(tag, "OutOfMemoryError");
                                        ome.getStackTrace();
                                    } catch (OutOfMemoryError oome) {
                                        oome.getStackTrace();
                                    }
                                }
                            }
                        } else if (path.equals(SignalTypes.ServerEvent.onChatRoomAvailable.toString())) {
                            // Availability is written to the fixed "/PathChatAvailable" URI, so
                            // the newest state replaces the older one. This is the same URI that
                            // LatestChatContent writes after sending history.
                            mapRequest = PutDataMapRequest.create("/PathChatAvailable");
                            mapRequest.getDataMap().putString("chatRoomID", jsonObject.getString("chatRoomID"));
                            mapRequest.getDataMap().putBoolean("connected", jsonObject.getBoolean("connected"));
                        } else if (path.equals(SignalTypes.ServerEvent.onProfileImage.toString())) {
                            // The profile picture also uses a fixed URI and has no other fields,
                            // so a later picture replaces the earlier one.
                            mapRequest = PutDataMapRequest.create("/PathProfileImage");

                            String filePath = jsonObject.getString("image");

                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                                mapRequest.getDataMap().putAsset("image", bitmapToAsset(bitmap));
                            } catch (OutOfMemoryError ome) {
                                DLog.log(tag, "OutOfMemoryError");
                                ome.getStackTrace();
                            }
                        }

                        // Still null when the path matched none of the branches above, and in that
                        // case no data layer call is made.
                        if (mapRequest != null) {
                            PutDataRequest request = mapRequest.asPutDataRequest();
                            request.setUrgent();

                            try {
                                Tasks.await(Wearable.getDataClient(getApplicationContext()).getDataItem(request.getUri()));
                                DataItem result = Tasks.await(Wearable.getDataClient(getApplicationContext()).putDataItem(request));
                                DLog.log(tag, "putDataItem result : " + result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            messageThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the payload to every connected node on a new thread. The previous thread is captured
     * on the calling thread before sendThread is overwritten, and the new thread joins it first,
     * which chains the sends in call order. If one send fails, the remaining nodes are skipped for
     * this payload only. The next thread in the chain still runs, because join returns once the
     * failed thread ends.
     */
    protected void broadcastMessage(final String path, final String json) {

        final Thread previous = sendThread;
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previous != null)
                        previous.join();
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getApplicationContext()).getConnectedNodes());
                    for(Node node : nodes) {
                        // A null json sends a message with no payload, which the ConnectState
                        // handler uses for onServerConnected. getBytes uses the platform default
                        // charset, UTF-8 on Android.
                        byte[] byteData = json != null ? json.getBytes() : null;
                        Tasks.await(Wearable.getMessageClient(getApplicationContext()).sendMessage(node.getId(), path, byteData));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    DLog.log(tag, "wearableThread Exception : " + e.getMessage());
                }
            }
        });
        sendThread.start();

        DLog.log(tag, "wearableThread start");
    }

    @Override
    public void onInputClosed(Channel channel, int closeReason, int appErrorCode) {
        super.onInputClosed(channel, closeReason, appErrorCode);
    }

    @Override
    public void onOutputClosed(Channel channel, int closeReason, int appErrorCode) {
        super.onOutputClosed(channel, closeReason, appErrorCode);
    }

    @Override
    public void onChannelClosed(Channel channel, int closeReason, int appErrorCode) {
        super.onChannelClosed(channel, closeReason, appErrorCode);

        DLog.log(tag, "onChannelClosed");
    }

    /**
     * The message path must be the exact name of a SignalTypes.Command constant. For any other
     * path, valueOf throws IllegalArgumentException out of this method before any handler runs.
     * The payload is decoded from bytes with the default charset and parsed as JSON only by the
     * handlers that need it.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String message = new String(messageEvent.getData());
        String path = messageEvent.getPath();
        DLog.log(tag, "onMessageReceived messageEvent : " + message + " " + path);

        switch (SignalTypes.Command.valueOf(path)) {
            case ChatRoomList: {
                sendChatRoomList();
                break;
            }
            case SlotList: {
                sendSlotList();
                break;
            }
            // Reads chatRoomType, chatRoomID and count from the payload, then does the database
            // work on a new thread. Each row of the recent-chat cursor is sent as its own data
            // item through putDataItem. A final "/PathChatAvailable" item, which also carries
            // chatRoomType, is put after the rows are queued. Because every putDataItem call runs
            // on its own thread, the watch may receive these items in any order.
            case LatestChatContent: {
                try {
                    JSONObject json = new JSONObject(message);
                    final int chatRoomType = json.getInt("chatRoomType");
                    final String chatRoomId = json.getString("chatRoomID");
                    final int count = json.getInt("count");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(chatRoomType == 0) {
                                String messageText = null;
                                String filePath = null;
                                // Type 0 rooms are looked up by parsing the ID as an integer
                                // channel key. A non-numeric ID or a missing channel throws on
                                // this worker thread, outside the outer try.
                                ProPttChannel channel = appState.getChannels().get(Integer.parseInt(chatRoomId));
                                Cursor cursor = channel.queryRecentChat(count);
                                DLog.log(tag, "cursor count : " + cursor.getCount());
                                int i = 0;
                                if (cursor.moveToFirst()) {
                                    do {
                                        // Column positions are fixed: 4 is the message type, 6 the
                                        // sender ID, 7 the sender name, 9 the text and 10 the file
                                        // path.
                                        int messageType = cursor.getInt(4);
                                        String senderID = cursor.getString(6);
                                        String senderName = cursor.getString(7);
                                        messageText = cursor.getString(9);
                                        filePath = cursor.getString(10);

                                        // Both branches of the condition produce "/PathMessage" +
                                        // i, so the URI depends only on the row's position. A
                                        // later request therefore overwrites /PathMessage0,
                                        // /PathMessage1 and so on.
                                        PutDataMapRequest mapRequest = PutDataMapRequest.create(messageType == 2 || messageType == 3 || messageType == 12 || messageType == 13 || messageType == 14 ?
                                                "/PathMessage" + i :
                                                "/PathMessage" + i);
                                        DataMap dataMap = mapRequest.getDataMap();
                                        try {
                                            dataMap.putString("chatRoomID", Integer.toString(channel.getChannelId()));
                                            dataMap.putString("senderID", senderID);
                                            dataMap.putString("senderName", senderName);

                                            // Types 2, 3, 12, 13 and 14 are sent to the watch as
                                            // text (type 0), and every other type is sent as an
                                            // image (type 1) decoded from column 10. For rows with
                                            // types 2, 5 and 13, the result is /PathMessage0 as
                                            // text, /PathMessage1 as an image and /PathMessage2 as
                                            // text.
                                            if ((messageType == 2 || messageType == 3 || messageType == 12 || messageType == 13 || messageType == 14)) {
                                                dataMap.putInt("messageType", 0);
                                                dataMap.putString("message", messageText);
                                            } else {
                                                dataMap.putInt("messageType", 1);
                                                try {
                                                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                                    dataMap.putAsset("image", bitmapToAsset(bitmap));
                                                } catch (OutOfMemoryError ome) {
                                                    DLog.log(tag, "OutOfMemoryError");
                                                    ome.getStackTrace();
                                                    if (!cursor.isClosed())
                                                        cursor.close();
                                                }
                                            }

                                            putDataItem(mapRequest);
                                            // The counter advances only after a row was handed to
                                            // putDataItem, so a row that throws does not use up a
                                            // URI index.
                                            i++;

                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            if (!cursor.isClosed())
                                                cursor.close();
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            } else if (chatRoomType == 1) {
                                String messageText = null;
                                String filePath = null;
                                // One-to-one rooms are looked up with the raw string ID, with no
                                // integer parsing. Apart from that, the loop below mirrors the
                                // channel branch column for column.
                                OneToOneChat oneToOneChat = appState.getOneToOneChats().get(chatRoomId);
                                Cursor cursor = oneToOneChat.getRecentMessages(count);
                                int i = 0;
                                if (cursor.moveToFirst()) {
                                    do {
                                        int messageType = cursor.getInt(4);
                                        String senderID = cursor.getString(6);
                                        String senderName = cursor.getString(7);
                                        messageText = cursor.getString(9);
                                        filePath = cursor.getString(10);

                                        PutDataMapRequest mapRequest = PutDataMapRequest.create(messageType == 2 || messageType == 3 || messageType == 12 ||
                                                messageType == 13 || messageType == 14 ? "/PathMessage" + i : "/PathMessage" + i);
                                        DataMap dataMap = mapRequest.getDataMap();
                                        try {
                                            dataMap.putString("chatRoomID", chatRoomId);
                                            dataMap.putString("senderID", senderID);
                                            dataMap.putString("senderName", senderName);

                                            if ((messageType == 2 || messageType == 3 || (messageType == 12 || messageType == 13 || messageType == 14))) {
                                                dataMap.putInt("messageType", 0);
                                                dataMap.putString("message", messageText);
                                            } else {
                                                dataMap.putInt("messageType", 1);
                                                try {
                                                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                                    dataMap.putAsset("image", bitmapToAsset(bitmap));
                                                } catch (OutOfMemoryError ome) {
                                                    DLog.log(tag, "OutOfMemoryError");
                                                    ome.getStackTrace();
                                                    if (!cursor.isClosed())
                                                        cursor.close();
                                                }
                                            }
                                            putDataItem(mapRequest);
                                            i++;

                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            if (!cursor.isClosed())
                                                cursor.close();
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                            }
                            // The availability item is built only for types 0 and 1. For any other
                            // type the thread returns here, after the history loop has been
                            // skipped. An unknown channel or contact also returns without sending
                            // availability.
                            PutDataMapRequest mapRequest = null;
                            if(chatRoomType == 0) {
                                ProPttChannel channel = appState.getChannels().get(Integer.parseInt(chatRoomId));
                                if (channel == null) {
                                    return;
                                }
                                mapRequest = PutDataMapRequest.create("/PathChatAvailable");
                                mapRequest.getDataMap().putString("chatRoomID", chatRoomId);
                                mapRequest.getDataMap().putBoolean("connected", channel.isConnected());
                                mapRequest.getDataMap().putInt("chatRoomType", 0);
                            }
                            else if(chatRoomType == 1) {
                                UserProfile oneOnOneSlot = appState.getContactMap().get(chatRoomId);
                                if (oneOnOneSlot == null) {
                                    return;
                                }
                                mapRequest = PutDataMapRequest.create("/PathChatAvailable");
                                mapRequest.getDataMap().putString("chatRoomID", chatRoomId);
                                // Any presence other than PRESENCE_OFFLINE counts as connected, so
                                // a busy contact is reported as available.
                                mapRequest.getDataMap().putBoolean("connected", oneOnOneSlot.getPresence() != UserProfile.Presence.PRESENCE_OFFLINE);
                                mapRequest.getDataMap().putInt("chatRoomType", 1);
                            }
                            else {
                                return;
                            }
                            putDataItem(mapRequest);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Stores the reading flag in the repository for both true and false. Only when reading
            // is true does it mark the room read and call onUpdated on each tracked activity. A
            // listener that is not a RootActivity throws ClassCastException into the catch, and
            // the remaining listeners are then skipped.
            case ChatRead: {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int chatRoomType = jsonObject.getInt("chatRoomType");
                    String chatRoomID = jsonObject.getString("chatRoomID");
                    boolean isReading = jsonObject.getBoolean("reading");
                    appState.setReading(isReading);

                    if(isReading) {
                        if(chatRoomType == 0) {
                            // A missing channel or chat makes this call throw
                            // NullPointerException, which the catch absorbs, so no listeners are
                            // notified.
                            ProPttChannel channel = appState.getChannels().get(Integer.parseInt(chatRoomID));
                            channel.markChatReadAsync();
                        }
                        else if(chatRoomType == 1) {
                            OneToOneChat oneToOneChat = appState.getOneToOneChats().get(chatRoomID);
                            oneToOneChat.markAsReadAsync();
                        }

                        List uiListeners = getUiListeners();
                        if(uiListeners != null) {
                            for(int i = 0; i < uiListeners.size(); i++) {
                                RootActivity cb = (RootActivity)uiListeners.get(i);
                                cb.onUpdated();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Answers with an onChatRoomAvailable message through broadcastMessage, not a data
            // item. For a channel, connected comes from isConnected. For a contact, connected
            // means the presence is not offline. An unknown room, or a type other than 0 or 1,
            // sends nothing.
            case ChatRoomAvailable: {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int chatRoomType = jsonObject.getInt("chatRoomType");
                    String chatRoomID = jsonObject.getString("chatRoomID");
                    if(chatRoomType == 0) {
                        ProPttChannel channel = appState.getChannels().get(Integer.parseInt(chatRoomID));
                        if (channel == null) {
                            return;
                        }
                        JSONObject jsonResponse = new JSONObject();
                        jsonResponse.put("chatRoomID", chatRoomID);
                        jsonResponse.put("connected", channel.isConnected());
                        jsonResponse.put("chatRoomType", 0);
                        broadcastMessage(SignalTypes.ServerEvent.onChatRoomAvailable.toString(), jsonResponse.toString());
                    }
                    else if (chatRoomType == 1) {
                        UserProfile oneOnOneSlot = appState.getContactMap().get(chatRoomID);
                        if (oneOnOneSlot == null) {
                            return;
                        }
                        JSONObject jsonResponse = new JSONObject();
                        jsonResponse.put("chatRoomID", chatRoomID);
                        jsonResponse.put("connected", oneOnOneSlot.getPresence() != UserProfile.Presence.PRESENCE_OFFLINE);
                        jsonResponse.put("chatRoomType", 1);
                        broadcastMessage(SignalTypes.ServerEvent.onChatRoomAvailable.toString(), jsonResponse.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Sends the watch's reply text into a channel (type 0) or a one-to-one chat (type 1).
            // It then stores the text as a local message and passes it to each tracked
            // RootActivity. An unknown room returns without sending anything.
            case Reply: {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int chatRoomType = jsonObject.getInt("chatRoomType");
                    if(chatRoomType == 0) { //SLOT
                        String chatRoomID = jsonObject.getString("chatRoomID");
                        try {
                            ProPttChannel channel = appState.getChannels().get(Integer.parseInt(chatRoomID));
                            if (channel == null) {
                                return;
                            }

                            String chatMessage = jsonObject.getString("message");
                            // Every "{" is doubled before the text is sent, so "a{b" becomes
                            // "a{{b". The stored copy and the copy given to the activities are the
                            // doubled text too.
                            if (chatMessage.contains("{")) {
                                chatMessage = chatMessage.replace("{", "{{");
                            }
                            // Sending happens before saving, so if sendPublicMessage throws,
                            // nothing is saved and no activity is told.
                            channel.sendPublicMessage(chatMessage);

                            UserProfile profile = appState.getSessionRepository();
                            channel.saveChatMessage(2, 1, profile.getUserId(), profile.getName(), chatMessage, null);

                            List uiListeners = getUiListeners();
                            if(uiListeners != null) {
                                for(int i = 0; i < uiListeners.size(); i++) {
                                    RootActivity callback = (RootActivity)uiListeners.get(i);
                                    UserProfile activeUser = appState.getSessionRepository();
									callback.onChannelMessage(channel, channel.getDisplayName(), activeUser.getName(), chatMessage);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(chatRoomType == 1) { //1:1
                        String chatRoomID = jsonObject.getString("chatRoomID");
                        try {
                            OneToOneChat chat = appState.getOneToOneChats().get(chatRoomID);
                            if (chat == null) {
                                return;
                            }
                            String chatMessage = jsonObject.getString("message");
                            if (chatMessage.contains("{")) {
                                chatMessage = chatMessage.replace("{", "{{");
                            }
                            chat.sendMessage(chatMessage);
                            UserProfile activeUser = appState.getSessionRepository();
                            chat.addSimpleMessage(2, 1, activeUser.getUserId(), activeUser.getName(), chatMessage, null);
                            List uiListeners = getUiListeners();
                            if(uiListeners != null) {
                                for(int i = 0; i < uiListeners.size(); i++) {
                                    RootActivity callback = (RootActivity)uiListeners.get(i);
                                    UserProfile replyUser = appState.getSessionRepository();
                                    callback.onMessageEvent(chat, replyUser.getUserId(), replyUser.getName(), chatMessage);
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Acts only on a known channel that is not yet connected. Channels of type "S" are
            // subscribed through the ProPttClient instance, and all others call joinChannel. An
            // already connected channel is left as it is.
            case Join: {
                try {
                    JSONObject join = new JSONObject(message);
                    int channelID = join.getInt("channelID");
                    ProPttChannel channel = appState.getChannels().get(channelID);
                    if(channel != null) {
                        if(!channel.isConnected()) {
                            if(channel.getChannelType().equals("S")) {
                                ProPttClient.getInstance2(this).subscribePTTChannel(channelID);
                            }
                            else {
                                channel.joinChannel();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Mirrors Join: it acts only on a known channel that is connected, unsubscribing type
            // "S" channels and leaving all others.
            case Leave: {
                try {
                    JSONObject leave = new JSONObject(message);
                    int channelID = leave.getInt("channelID");
                    ProPttChannel channel = appState.getChannels().get(channelID);
                    if(channel != null) {
                        if (channel.isConnected()) {
                            if (channel.getChannelType().equals("S")) {
                                channel.unsubscribeChannel();
                            } else {
                                channel.leaveChannel();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case Connect: {
                // Stored connection parameters are used only when isMuted returns false. Otherwise
                // the command does nothing.
                if(!ProPttClient.getInstance2(this).isMuted())
                    ProPttClient.getInstance2(this).connectWithStoredParams();
                break;
            }
            // When isMuted returns true, the watch gets onServerConnected with no payload.
            // Otherwise it gets onServerDisConnected with reason 1 when auto-login is off and 0
            // when it is on.
            case ConnectState: {
                try {
                    if (ProPttClient.getInstance2(this).isMuted()) {
                        broadcastMessage(SignalTypes.ServerEvent.onServerConnected.toString(), null);
                    }
                    else {
                        JSONObject jo = new JSONObject();
                        if (!appSettings.isAutoLogin())
                            jo.put("reason", 1);
                        else
                            jo.put("reason", 0);
                        broadcastMessage(SignalTypes.ServerEvent.onServerDisConnected.toString(), jo.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case MyInfo: {
                ChannelEventReporter.getInstance(this).sendMyInfo();
                break;
            }
            // Any presence string other than SignalTypes.presenceBusy counts as online. The
            // original payload is re-parsed and extended with Status, 1 for online and 2 for busy,
            // before being passed to updatePresence. For example, a busy payload goes out with the
            // extra field "Status":2.
            case Presence: {
                try {
                    JSONObject presenceObj = new JSONObject(message);
                    String presence = presenceObj.getString("presence");
                    boolean isOnline = true;
                    // The session profile is taken from the instance that initInstance returns
                    // here, not from the appState field.
                    PTTRepository2 pttRepo = PTTRepository2.initInstance(this);
                    UserProfile selfProfile = pttRepo.getSessionRepository();
                    if (presence.equals(SignalTypes.presenceBusy)) {
                        selfProfile.setPresence(UserProfile.Presence.PRESENCE_BUSY);
                        isOnline = false;
                    }
                    else {
                        selfProfile.setPresence(UserProfile.Presence.PRESENCE_ONLINE);
                    }
                    JSONObject presenceValue = new JSONObject(message);
                    presenceValue.put("Status", isOnline ? 1 : 2);


                    ProPttClient.getInstance2(this).updatePresence(presenceValue.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Passes the slotType from the payload to onTypeChanged on each tracked activity. A
            // listener that is not a RootActivity throws into the catch, and the remaining
            // listeners are then skipped.
            case ChangeSlot: {
                try {
                    JSONObject channelType = new JSONObject(message);
                    int slotType = channelType.getInt("slotType");
                    List uiListeners = getUiListeners();
                    if(uiListeners != null) {
                        for(int i = 0; i < uiListeners.size(); i++) {
                            RootActivity cb = (RootActivity)uiListeners.get(i);
                            cb.onTypeChanged(slotType);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case Destroy: {
                ChannelEventReporter.getInstance(this).sendWearableDestroy();
                break;
            }
            // Lock status 0 sets lock type 2 and requests a lock, while status 4 reports a lock
            // change of type 2. Any other status does nothing. Lock type 2 is also the condition
            // the audio stream thread in onCreate checks before it feeds watch audio to a channel.
            case Lock: {
                try {
                    JSONObject ja = new JSONObject(message);
                    int channelID = ja.getInt("channelID");
                    ProPttChannel channel = appState.getChannels().get(channelID);
                    if(channel != null) {
                        if(channel.getNormalLockStatus() == 0) {
                            channel.setLockType(2);
                            channel.requestLock(false, 0);
                        }
                        else if(channel.getNormalLockStatus() == 4)
                            channel.onLockStateChanged(true, 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case UnLock: {
                try {
                    JSONObject ja = new JSONObject(message);
                    int channelID = ja.getInt("channelID");
                    ProPttChannel channel = appState.getChannels().get(channelID);
                    if(channel != null) {
                        DLog.log(tag, "UnLock " +
                                "UnLock : " + channel.getNormalLockStatus() + " " +
                                channel.getLockType());
                        // An unlock is scheduled only for status 2 or 3, and only when the lock
                        // type is 2. Status 4 reports an unlock of type 2, and every other
                        // combination does nothing.
                        if(channel.getNormalLockStatus() == 2 || channel.getNormalLockStatus() == 3) {
                            if(channel.getLockType() == 2)
                                channel.scheduleUnlock();
                        } else if(channel.getNormalLockStatus() == 4) {
                            channel.onLockStateChanged(false, 2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case OpenPhone: {
                // The intro screen opens only when the user is not logged in.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context rather than from an activity.
                if(!appState.isLoggedIn()) {
                    try {
                        Intent intent = new Intent(this, IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case AppIsRunning: {
                try {
                    JSONObject ja = new JSONObject();
                    boolean isForceAppExit = PttPreferences.getInstance(this).isForceAppExit();
                    boolean isConnected = ProPttClient.getInstance2(this).isMuted();
                    DLog.log(tag, "isForceAppExit : " + isForceAppExit + " isConnected : " + isConnected);
                    // Reports true only when isMuted returns true and no forced exit is recorded.
                    // For example, isMuted true with forced exit true reports false.
                    ja.put("appIsRunning", isConnected && !isForceAppExit ? true : false);
                    broadcastMessage(SignalTypes.ServerEvent.onAppIsRunning.toString(), ja.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case LastPTTPlay: {
                AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // The last received PTT record is marked read (KEY_READ set to 1) only in normal
                // ringer mode, and an ID of -1 skips the update. The queued sound at index 0 is
                // played in every ringer mode.
                if(audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    FileNode receivedFrag = appState.getLastPttRecord();
                    if (receivedFrag != null) {
                        ProPttChannel chatChannel = receivedFrag.getMeta();
                        if (chatChannel != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            long lastPttID = chatChannel.getLastPttId();
                            if(lastPttID != -1) {
                                chatChannel.updatePttField(Long.toString(lastPttID), "KEY_READ", 1);
                            }
                        }
                    }
                }
                appState.playQueuedSound(0);
                break;
            }
        }
    }

    /**
     * Only calls the superclass and logs. Data items from the watch are not processed here.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        DLog.log(tag, "onDataChanged");
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        DLog.log(tag, "onPeerConnected peer : " + peer.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);

        DLog.log(tag, "onPeerDisconnected peer : " + peer.getDisplayName());
    }

    /**
     * appState and appSettings are assigned before the listeners are added, so handlers never see
     * them unset. The channel callback streams audio from channels the watch opens.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        DLog.log(tag, "onCreate");
        appState = PTTRepository2.initInstance(this);
        appSettings = PttPreferences.getInstance(this);
        Wearable.getDataClient(this).addListener(this);
        Wearable.getMessageClient(this).addListener(this);

        channelCallback = new ChannelClient.ChannelCallback(){
            @Override
            public void onChannelOpened(ChannelClient.Channel channel) {
                super.onChannelOpened(channel);
                DLog.log(tag, "onChannelOpened");

                // Each opened channel starts its own stream thread and replaces the streamThread
                // reference. Audio is read only when a foreground channel exists and its lock type
                // is 2. Otherwise the thread ends without ever reading the channel.
                streamThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProPttChannel.ChannelAudioSink audio = null;
                        ProPttChannel activeChannel = appState.getForegroundChannel();
                        if(activeChannel != null && activeChannel.getLockType() == 2) {
                            audio = activeChannel.getAudioManager();

                            InputStream inputStream = null;
                            try {
                                // If the await fails, inputStream stays null, the first read
                                // throws, and the catch below ends the thread.
                                inputStream = Tasks.await(Wearable.getChannelClient(getApplicationContext()).getInputStream(channel));
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            int len = 0;
                            int filled = 0;
                            byte[] buffer = new byte[640];
                            try {
                                // Each read asks only for the bytes still missing from the current
                                // frame. For example, a first read of 400 bytes is followed by a
                                // read of at most 240, which completes the frame. When the stream
                                // ends, any partial frame left in the buffer is discarded.
                                while ((len = inputStream.read(buffer, filled, 640 - filled)) != -1) {
                                    // Only full 640-byte frames are written. Each one advances the
                                    // sink's timestamp by 320, which fits 320 16-bit samples.
                                    // Short reads are joined with the following reads until the
                                    // frame is full.
                                    filled += len;
                                    if(filled == 640) {
                                        audio.writeAudio(buffer, filled, audio.getTimestamp() + 320);
                                        // A new buffer is allocated for every frame. The one just
                                        // handed to writeAudio is not reused, in case the sink keeps
                                        // a reference to it.
                                        buffer = new byte[640];
                                        filled = 0;
                                    }
                                }
                            } catch (Exception ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                });
                // Maximum priority is only a scheduling hint to the runtime, applied to the audio
                // thread.
                streamThread.setPriority(Thread.MAX_PRIORITY);
                streamThread.start();
            }
        };
        channelClient = Wearable.getChannelClient(this);
        // Registering with the channel client makes onChannelOpened run whenever the watch opens a
        // channel to this app.
        channelClient.registerChannelCallback(channelCallback);
    }

    /**
     * Removes this service from the data and message clients it joined in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);

        DLog.log(tag, "onDestroy");
    }

    /**
     * Forwards an event from elsewhere in the app to the watch, reading the "path" and
     * "jsonMessage" extras. "ActionMessage" sends a message to every connected node, "ActionData"
     * builds a data item, and any other action is ignored. START_STICKY means the system may
     * recreate the service with a null intent, which the null check turns into no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            DLog.log(tag, "intent.getAction : " + action);

            if (action != null) {
                String jsonMessage = intent.getStringExtra("jsonMessage");
                String path = intent.getStringExtra("path");

                if (action.equals("ActionMessage")) {
                    broadcastMessage(path, jsonMessage);
                } else if (action.equals("ActionData")) {
                    sendDataRequest(path, jsonMessage);
                }
            }
        }

        return START_STICKY;
    }
}
