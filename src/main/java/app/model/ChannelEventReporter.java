/*
 * Turns push-to-talk events (slot and channel changes, joins, locks, calls, chat messages, video
 * sharing and the user's own profile) into JSON text and hands each one to the WearableListener
 * service by starting it with an intent that carries an action, a path and that text. The path is
 * the string form of a SignalTypes.ServerEvent constant, so the receiver can tell events apart by
 * it. One shared instance, created through getInstance, holds the Context that builds and starts
 * every intent. Most events go through sendMessage with action "ActionMessage", while profile
 * images and image chat messages go through sendData with action "ActionData". Each public method
 * builds its payload from its own arguments or repository state, so callers need no call order.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.WearableListener;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.model2.UserProfile;

public class ChannelEventReporter {
    /**
     * Used to build and start every intent and to reach the repository, preferences and string
     * resources; it is the Context given on the first getInstance call.
     */
    private Context context;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ChannelEventReporter instance;

    private ChannelEventReporter(Context context) {
        this.context = context;
    }

    /**
     * Starts WearableListener with action "ActionMessage", the event path and the JSON text as
     * extras; it is identical to sendData except for the action string.
     */
    private void sendMessage(String path, String jsonMessage) {

        Intent serviceIntent = new Intent(context, WearableListener.class);
        serviceIntent.setAction("ActionMessage");
        serviceIntent.putExtra("path", path);
        serviceIntent.putExtra("jsonMessage", jsonMessage);
        context.startService(serviceIntent);

    }

    /**
     * Only the first call's context is stored; later calls return the same object and ignore their
     * argument.
     */
    public static ChannelEventReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelEventReporter(context);
        }
        return instance;
    }

    /**
     * Copies each map entry into a new JSONObject; keys are cast to String, so a map with other
     * key types fails with a ClassCastException that the catch here does not handle. An entry
     * whose put throws a JSONException is logged and skipped, and the remaining entries are still
     * added.
     */
    public static JSONObject mapToJson(Map map) {
        JSONObject json = new JSONObject();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Same intent as sendMessage, but with action "ActionData"; it is used for the profile image
     * path and for image chat messages.
     */
    private void sendData(String path, String jsonMessage) {

        Intent serviceIntent = new Intent(context, WearableListener.class);
        serviceIntent.setAction("ActionData");
        serviceIntent.putExtra("path", path);
        serviceIntent.putExtra("jsonMessage", jsonMessage);
        context.startService(serviceIntent);

    }

    /**
     * ProfileImage를 갱신한다.
     */
    public void sendProfileImage() {
        // The path is built as dataDir/image/<session name>; with a dataDir of /data/x and a name
        // of abc it becomes /data/x/image/abc. Only the path string is sent, not the file
        // contents.
        StringBuilder file = new StringBuilder().append(context.getApplicationInfo().dataDir);
        file.append(File.separator);
        file.append("image");
        file.append(File.separator);
        file.append(PTTRepository2.initInstance(context).getSessionRepository().getName());

        JSONObject joData = new JSONObject();
        try {
            joData.put("image", file.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent even if the put failed, in which case the payload is an empty JSON object.
        sendData(SignalTypes.ServerEvent.onProfileImage.toString(), joData.toString());
    }

    /**
     * 슬릇 변경.
     */
    public void sendSlotChanged(int slotType, ProPttChannel channel) {
        JSONObject joData = new JSONObject();
        try {
            // With a null channel only slotType is sent, so the receiver gets a payload without
            // channel fields.
            if (channel != null) {
                joData.put("channelID", channel.getChannelId());
                joData.put("channelName", channel.getDisplayName());
                joData.put("channelNo", channel.getChannelNo());
                joData.put("foreground", channel.isForeground());
                joData.put("connected", channel.isConnected());
            }
            joData.put("slotType", slotType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The send sits outside the try, so an exception from a channel getter still sends
        // whatever fields were added before it.
        sendMessage(SignalTypes.ServerEvent.onSlotChanged.toString(), joData.toString());
    }

    /**
     * 슬릇이 추가 되었다.
     */
    public void sendAddedSlot(int slotType, ProPttChannel channel) {
        JSONObject joData = new JSONObject();
        try {
            if (channel != null) {
                joData.put("channelID", channel.getChannelId());
                joData.put("channelName", channel.getDisplayName());
                joData.put("channelNo", channel.getChannelNo());
                joData.put("foreground", channel.isForeground());
                joData.put("connected", channel.isConnected());
                // This channel slot type is replaced further down, because the later put of the
                // same "slotType" key overwrites it with the method's argument.
                joData.put("slotType", channel.getSlotType());
                // The count is the size of getAllowedChannels(), not of a joined-user list.
                joData.put("joinedUserCount", channel.getAllowedChannels().size());
                joData.put("tot", channel.getTot());
                joData.put("channelID11", channel.getSecondaryChannelId());
                // chatRoomType is 1 when the channel's slot type is 3 and 0 for any other value;
                // for example, slot type 2 gives 0.
                joData.put("chatRoomType", (channel.getSlotType() == 3 ? 1 : 0));
                // Converted through mapToJson, so map entries that fail to convert are dropped
                // from the nested object rather than failing the whole event.
                joData.put("receiverUsers", mapToJson(channel.getBusyUsers()));
            }
            // Written last, so the argument wins over the value taken from the channel, even when
            // the channel is null.
            joData.put("slotType", slotType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessage(SignalTypes.ServerEvent.onAddedSlot.toString(), joData.toString());
    }

    public void sendAppIsRunning(boolean appIsRunning) {
        JSONObject joData = new JSONObject();
        try {
            joData.put("appIsRunning", appIsRunning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As in the slot methods, the send follows the try, so a failed put still sends the object
        // as it stands.
        sendMessage(SignalTypes.ServerEvent.onAppIsRunning.toString(), joData.toString());
    }

    /**
     * 전체 체팅 삭제.
     *
     * @param chatRoomID
     */
    public void sendAllChatItemDeleted(String chatRoomID) {
        // Here the send is inside the try, so any exception while building the payload means no
        // message goes out; most of the following methods follow this pattern.
        try {
            JSONObject joData = new JSONObject();
            joData.put("chatRoomID", chatRoomID);
            sendMessage(SignalTypes.ServerEvent.onAllChatItemDeleted.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 전화 끊기.
     *
     * @param isCall
     */
    public void sendCallEnd(Boolean isCall) {
        try {
            JSONObject joData = new JSONObject();
            // A null Boolean is handled by the org.json put rule for null values, which removes
            // the key rather than storing it.
            joData.put("isCall", isCall);
            sendMessage(SignalTypes.ServerEvent.onCallEnd.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 전화 시작.
     *
     * @param isCall
     */
    public void sendCallStart(Boolean isCall) {
        try {
            JSONObject joData = new JSONObject();
            joData.put("isCall", isCall);
            sendMessage(SignalTypes.ServerEvent.onCallStart.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 채널의 속성이 변경되었다.
     */
    public void sendChannelUpdate(int slotType, ProPttChannel channel) {
        // Builds the same channel fields as sendAddedSlot except receiverUsers, and again the
        // slotType argument overwrites the channel's own value.
        JSONObject joData = new JSONObject();
        try {
            if (channel != null) {
                joData.put("channelID", channel.getChannelId());
                joData.put("channelName", channel.getDisplayName());
                joData.put("channelNo", channel.getChannelNo());
                joData.put("foreground", channel.isForeground());
                joData.put("connected", channel.isConnected());
                joData.put("slotType", channel.getSlotType());
                joData.put("joinedUserCount", channel.getAllowedChannels().size());
                joData.put("tot", channel.getTot());
                joData.put("channelID11", channel.getSecondaryChannelId());
                joData.put("chatRoomType", (channel.getSlotType() == 3 ? 1 : 0));
            }
            joData.put("slotType", slotType);
            // Unlike sendSlotChanged and sendRemovedSlot, a failure while filling the payload
            // suppresses the event entirely.
            sendMessage(SignalTypes.ServerEvent.onChannelUpdate.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 사용자가 채널에 참가하였다.
     */
    public void sendJoined(int channelId, String userId, String userProfileName, int joinedUserCount) {
        // The payload has the same layout as the one from sendLeaved; only the event path tells
        // join and leave apart.
        try {
            JSONObject joData = new JSONObject();
            joData.put("channelID", channelId);
            joData.put("userID", userId);
            joData.put("userName", userProfileName);
            joData.put("joinedUserCount", joinedUserCount);
            sendMessage(SignalTypes.ServerEvent.onJoined.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 사용자가 채널을 탈퇴하였다.
     */
    public void sendLeaved(int channelId, String userId, String userProfileName, int joinedUserCount) {
        try {
            JSONObject joData = new JSONObject();
            joData.put("channelID", channelId);
            joData.put("userID", userId);
            joData.put("userName", userProfileName);
            joData.put("joinedUserCount", joinedUserCount);
            sendMessage(SignalTypes.ServerEvent.onLeaved.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 버튼 잠금.
     */
    public void sendLocked(int channelId, String lockerId, int lockIndex, String lockerName, int lockType) {
        // Unlike sendUnlocked, this payload also carries lockType.
        try {
            JSONObject joData = new JSONObject();
            joData.put("channelID", channelId);
            joData.put("lockIndex", lockIndex);
            joData.put("lockerID", lockerId);
            joData.put("lockerName", lockerName);
            joData.put("lockType", lockType);
            sendMessage(SignalTypes.ServerEvent.onLocked.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 내 정보 동기화.
     */
    public void sendMyInfo() {
        // Reads the current session profile through the repository; a getPresence() that returns
        // null makes toString throw, and the catch then skips both sends.
        UserProfile me = PTTRepository2.initInstance(context).getSessionRepository();
        try {
            JSONObject joData = new JSONObject();
            joData.put("userID", me.getName());
            joData.put("userName", me.getUserId());
            joData.put("appName", context.getString(R.string.app_name));
            // The push button type is sent as its enum ordinal, so the receiver must use the same
            // constant order.
            joData.put("pushToTalkType", PttPreferences.getInstance(context).getPushButtonType().ordinal());
            // This is only a flag telling whether a last PTT entry exists; the entry itself is not
            // sent.
            joData.put("lastPTTExist", (PTTRepository2.initInstance(context).getLastPtt() != null));
            joData.put("presence", me.getPresence().toString());
            sendMessage(SignalTypes.ServerEvent.onMyInfo.toString(), joData.toString());
            // The profile image path goes out as a second, separate event only when the image
            // state is non-zero, and only after the info message has been sent.
            if (PTTRepository2.initInstance(context).getProfileImageState() != 0) {
                sendProfileImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ProfileName를 갱신한다.
     */
    public void sendProfileUpdate() {
        // A shorter counterpart of sendMyInfo carrying just the name field and presence, with no
        // image follow-up.
        UserProfile me = PTTRepository2.initInstance(context).getSessionRepository();
        try {
            JSONObject joData = new JSONObject();
            joData.put("userName", me.getUserId());
            joData.put("presence", me.getPresence().toString());
            sendMessage(SignalTypes.ServerEvent.onProfileUpdate.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 다른 사용자가 채널에 대해 잠금요청을 하였다.
     */
    public void sendRequestLock(int channelId, String lockerId, String lockerName, int lockType, int emergencyTot) {
        // Adds emergencyTot to the lock fields and has no lockIndex, unlike sendLocked.
        try {
            JSONObject joData = new JSONObject();
            joData.put("channelID", channelId);
            joData.put("lockerID", lockerId);
            joData.put("lockerName", lockerName);
            joData.put("lockType", lockType);
            joData.put("emergencyTot", emergencyTot);
            sendMessage(SignalTypes.ServerEvent.onRequestLock.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 잠금 요청 취소됨.
     *
     * @param channelId
     */
    public void sendRequestLockCanceled(int channelId) {
        try {
            JSONObject joData = new JSONObject();
            joData.put("channelID", channelId);
            sendMessage(SignalTypes.ServerEvent.onRequestLockCanceled.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 서버와의 접속이 해지됨.
     *
     * @param reason 접속해제 원인.
     */
    public void sendServerDisconnected(int reason) {
        // The integer reason is forwarded unchanged; this class does not interpret its values.
        try {
            JSONObject joData = new JSONObject();
            joData.put("reason", reason);
            sendMessage(SignalTypes.ServerEvent.onServerDisConnected.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 채널의 버튼이 잠금해제됨.
     *
     * @param channelId
     * @param lockerId
     * @param lockIndex
     * @param lockerName
     */
    public void sendUnlocked(int channelId, String lockerId, int lockIndex, String lockerName) {
        try {
            JSONObject joData = new JSONObject();
            joData.put("channelID", channelId);
            joData.put("lockIndex", lockIndex);
            joData.put("lockerID", lockerId);
            joData.put("lockerName", lockerName);
            sendMessage(SignalTypes.ServerEvent.onUnlocked.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 공유된 비디오를 갱신하다.
     */
    public void sendVideoShared(int slotType, String userId, SparseArray<ProPttChannel> channels) {
        // Each channel becomes one item with its channel ID and the same userId, in the
        // SparseArray's ascending key order; an empty array sends "channel": [].
        try {
            JSONObject joData = new JSONObject();
            JSONArray itemArray = new JSONArray();
            for (int ii = 0; ii < channels.size(); ++ii) {
                ProPttChannel channel = channels.valueAt(ii);
                JSONObject item = new JSONObject();
                item.put("channelID", channel.getChannelId());
                item.put("userID", userId);
                // The index ii fills the JSON array in order with no gaps, since it counts from 0
                // to size-1.
                itemArray.put(ii, item);
            }
            joData.put("channel", itemArray);
            sendMessage(SignalTypes.ServerEvent.onVideoShared.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 공유된 비디오를 모두 제거하다.
     */
    public void sendVideoUnshared(SparseArray<ProPttChannel> channels) {
        // Same array layout as sendVideoShared but without userID, listing the channels whose
        // video is removed.
        try {
            JSONObject joData = new JSONObject();
            JSONArray itemArray = new JSONArray();
            for (int ii = 0; ii < channels.size(); ++ii) {
                ProPttChannel channel = channels.valueAt(ii);
                JSONObject item = new JSONObject();
                item.put("channelID", channel.getChannelId());
                itemArray.put(ii, item);
            }
            joData.put("channel", itemArray);
            sendMessage(SignalTypes.ServerEvent.onVideoUnshared.toString(), joData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wearable 종료를 알린다.
     */
    public void sendWearableDestroy() {
        try {
            // No payload is built, so the jsonMessage extra is null.
            sendMessage(SignalTypes.ServerEvent.onWearableDestroy.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 슬릇이 제거 되었다.
     */
    public void sendRemovedSlot(int slotType, ProPttChannel channel) {
        // Like sendSlotChanged, the payload is sent even after a failed put, and slotType is
        // always present.
        JSONObject joData = new JSONObject();
        try {
            if (channel != null) {
                joData.put("channelID", channel.getChannelId());
                joData.put("channelName", channel.getDisplayName());
                joData.put("channelNo", channel.getChannelNo());
                joData.put("foreground", channel.isForeground());
                joData.put("connected", channel.isConnected());
            }
            joData.put("slotType", slotType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessage(SignalTypes.ServerEvent.onRemovedSlot.toString(), joData.toString());
    }

    /**
     * 채널의 이미지 메시지이다.
     */
    public void sendChannelImageMessage(ProPttChannel channel, String userId, String userProfileName, String imageMessage) {
        // A null channel sends nothing at all, unlike the slot methods, which still send slotType.
        if (channel != null) {
            JSONObject joData = new JSONObject();
            try {
                // The channel ID is sent as a string here, while the lock, join and video events
                // send it as a number.
                joData.put("chatRoomID", Integer.toString(channel.getChannelId()));
                joData.put("senderID", userId);
                joData.put("senderName", userProfileName);
                // messageType is 1 for image messages and 0 for text messages across these four
                // chat methods.
                joData.put("messageType", 1);
                joData.put("image", imageMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Image messages go through sendData, while text messages use sendMessage, even though
            // both use the onChatMessageReceived path.
            sendData(SignalTypes.ServerEvent.onChatMessageReceived.toString(), joData.toString());
        }
    }

    /**
     * 사용자체팅방의 이미지 메시지
     */
    public void sendChatRoomImageMessage(OneToOneChat chatMessage, String senderId, String senderName, String imageMessage) {
        if (chatMessage != null) {
            JSONObject joData = new JSONObject();

            try {
                // The image payload for a chat room carries no chatRoomName or chatRoomType, the
                // same as the channel image payload.
                joData.put("chatRoomID", chatMessage.getChatRoomId());
                joData.put("senderID", senderId);
                joData.put("senderName", senderName);
                joData.put("messageType", 1);
                joData.put("image", imageMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            sendData(SignalTypes.ServerEvent.onChatMessageReceived.toString(), joData.toString());
        }
    }

    /**
     * 채널의 텍스트 메시지이다.
     */
    public void sendChannelTextMessage(ProPttChannel channel, String userId, String userProfileName, String textMessage) {
        if (channel != null) {
            JSONObject joData = new JSONObject();
            try {
                joData.put("chatRoomID", Integer.toString(channel.getChannelId()));
                joData.put("chatRoomName", channel.getDisplayName());
                // chatRoomType 0 marks a channel room; sendChatRoomTextMessage sends 1 for a chat
                // room.
                joData.put("chatRoomType", 0);
                joData.put("senderID", userId);
                joData.put("senderName", userProfileName);
                joData.put("messageType", 0);
                joData.put("message", textMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendMessage(SignalTypes.ServerEvent.onChatMessageReceived.toString(), joData.toString());
        }
    }

    /**
     * 사용자체팅방의 텍스트 메시지이다.
     */
    public void sendChatRoomTextMessage(OneToOneChat chatMessage, String senderId, String senderName, String textMessage) {
        // A null chatMessage sends nothing; otherwise the room ID and name come from the chat
        // object, and the sender comes from the arguments.
        if (chatMessage != null) {
            JSONObject joData = new JSONObject();

            try {
                joData.put("chatRoomID", chatMessage.getChatRoomId());
                joData.put("chatRoomName", chatMessage.getChatRoomName());
                joData.put("chatRoomType", 1);
                joData.put("senderID", senderId);
                joData.put("senderName", senderName);
                joData.put("messageType", 0);
                joData.put("message", textMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            sendMessage(SignalTypes.ServerEvent.onChatMessageReceived.toString(), joData.toString());
        }
    }
}
