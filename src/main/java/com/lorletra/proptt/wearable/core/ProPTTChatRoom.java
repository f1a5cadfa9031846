/*
 * Keeps the watch-side copy of one chat room: its identity, the messages received while this
 * object exists, and a summary of the latest update used for display. Incoming text and images
 * append a ChatItem, refresh the summary text and time, and then notify every listener in events.
 * updateChatRoomInfo merges a JSON snapshot from the phone. reply, reloadLatestChat, readingChat
 * and isAvailable send JSON tagged with the room's type and ID through WearableService, so the
 * identity should be loaded first; otherwise they carry type 0 and an empty ID.
 */
package com.lorletra.proptt.wearable.core;

import android.content.Context;

import com.google.android.gms.wearable.Asset;
import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.data.ChatItem;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.events.ProPTTChatRoomEvents;
import com.lorletra.proptt.wearable.service.WearableService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ProPTTChatRoom
{
    /**
     * Shared by all rooms and created by the first constructor call. SimpleDateFormat is not
     * thread-safe, and it uses the default locale and time zone, so parsing through it should stay
     * on one thread.
     */
    private static SimpleDateFormat basicChatRoomFormatter;
    private int chatRoomType = 0;
    private String chatRoomID = "";
    private String chatRoomName = "";
    private String chatRoomNo = "";

    private Date lastUpdateTime = null;
    private String lastUpdateMessage = "";

    private List<ChatItem> messages = new ArrayList<>();
    private List<ProPTTChatRoomEvents> events = new ArrayList<>();

    private Context context;
    private PTTRepository repository;
    private boolean isConnected = false;

    public ProPTTChatRoom(Context context)
    {
        this.chatRoomType = 0;
        this.chatRoomID = "";
        this.chatRoomName = "";
        this.chatRoomNo = "";
        this.lastUpdateMessage = "";
        this.lastUpdateTime = null;
        this.messages = new ArrayList<>();
        this.events = new ArrayList<>();
        this.isConnected = false;

        this.repository = PTTRepository.getInstance(context);
        this.context = context;

        // The formatter is built only once; later rooms reuse it.
        if(basicChatRoomFormatter == null)
        {
            basicChatRoomFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
    }

    public Date getLastUpdateTime()
    {
        return this.lastUpdateTime;
    }
    public String getLastUpdateContent()
    {
        return this.lastUpdateMessage;
    }

    /**
     * The update time is the watch clock at arrival, not a time carried by the message. Messages
     * only grow here, and onAllChatItemDeleted is what empties them.
     */
    public void onMessageReceived(String userID, String userName, String message)
    {
        this.lastUpdateMessage = message;
        this.lastUpdateTime = new Date();

        ChatItem item = new ChatItem(userID, userName, message);

        this.messages.add(item);

        for(ProPTTChatRoomEvents event : this.events)
        {
            event.onMessageReceived(this, userID, userName, message);
        }
    }
    public void onImageReceived(String userID, String userName, Asset imageAsset)
    {
        // The summary becomes the localized image label rather than any content of the image.
        this.lastUpdateMessage = context.getString(R.string.Image);
        this.lastUpdateTime = new Date();

        ChatItem item = new ChatItem(userID, userName, imageAsset);

        this.messages.add(item);

        for(ProPTTChatRoomEvents event : this.events)
        {
            event.onImageReceived(this, userID, userName, imageAsset);
        }
    }
    public String getChatRoomNo() {
        return chatRoomNo;
    }

    public int getChatRoomType() {
        return chatRoomType;
    }

    public String getChatRoomID() {
        return chatRoomID;
    }

    public String getChatRoomName() {
        return chatRoomName;
    }

    /**
     * Returns the live list, so callers see later appends.
     */
    public List<ChatItem> getMessages() {
        return messages;
    }

    public List<ProPTTChatRoomEvents> getEvents() {
        return events;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Merges only the keys that are present. An empty "lastUpdateDate" keeps the previous time. An
     * unparsable date throws ParseException, which is caught and printed, so "chatRoomNo" and
     * "connected", read after it, are skipped for that snapshot.
     */
    public void updateChatRoomInfo(String info)
    {
        try
        {
            JSONObject chatroomObj = new JSONObject(info);
            if(chatroomObj.has("chatRoomType"))
            {
                this.chatRoomType = chatroomObj.getInt("chatRoomType");
            }
            if(chatroomObj.has("chatRoomID"))
            {
                this.chatRoomID = chatroomObj.getString("chatRoomID");
            }
            if(chatroomObj.has("chatRoomName"))
            {
                this.chatRoomName = chatroomObj.getString("chatRoomName");
            }
            if(chatroomObj.has("lastUpdateContent"))
            {
                this.lastUpdateMessage = chatroomObj.getString("lastUpdateContent");
            }

            if(chatroomObj.has("lastUpdateDate"))
            {
                String formatDate = chatroomObj.getString("lastUpdateDate");
                if(formatDate != null && formatDate.length() > 0)
                {
                    this.lastUpdateTime = basicChatRoomFormatter.parse(formatDate);
                }
            }

            if(chatroomObj.has("chatRoomNo"))
            {
                this.chatRoomNo = chatroomObj.getString("chatRoomNo");
            }

            if(chatroomObj.has("connected"))
            {
                this.isConnected = chatroomObj.getBoolean("connected");
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the text to the phone only and does not add it to messages locally.
     */
    public void reply(String message)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatRoomType", this.getChatRoomType());
            jsonObject.put("chatRoomID", this.getChatRoomID());
            jsonObject.put("message", message);
            WearableService.sendMessageToPhone(WearableConst.RequestMessage.Reply.toString(), jsonObject, null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Clears local state only: nothing is sent to the phone and no listener is notified.
     */
    public void onAllChatItemDeleted()
    {
        this.messages.clear();
        this.lastUpdateTime = null;
        this.lastUpdateMessage = "";
    }

    /**
     * Asks the phone for the latest count items; nothing comes back through this method.
     */
    public void reloadLatestChat(int count)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatRoomType", this.getChatRoomType());
            jsonObject.put("chatRoomID", this.getChatRoomID());
            jsonObject.put("count", count);
            WearableService.sendMessageToPhone(WearableConst.RequestMessage.LatestChatContent.toString(), jsonObject, null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void readingChat(boolean isReading)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatRoomType", this.getChatRoomType());
            jsonObject.put("chatRoomID", this.getChatRoomID());
            jsonObject.put("reading", isReading);
            WearableService.sendMessageToPhone(WearableConst.RequestMessage.ChatRead.toString(), jsonObject, null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns nothing; it only sends an availability request for this room.
     */
    public void isAvailable()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatRoomType", this.getChatRoomType());
            jsonObject.put("chatRoomID", this.getChatRoomID());
            WearableService.sendMessageToPhone(WearableConst.RequestMessage.ChatRoomAvailable.toString(), jsonObject, null);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
