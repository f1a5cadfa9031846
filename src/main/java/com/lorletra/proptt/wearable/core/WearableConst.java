/*
 * Gathers the string keys, path strings and integer codes shared by the wearable code, plus two
 * enums of message names. Each enum constant carries a text that its toString returns, and in
 * every constant that text equals the constant's own name, so name() and toString() give the same
 * string. The int codes are grouped by comment, and the groups reuse the same small numbers, so a
 * bare int does not say which group it belongs to.
 */
package com.lorletra.proptt.wearable.core;

public final class WearableConst {

    /**
     * Only the string value of a key is seen by code that reads it, so the value, not the Java
     * name, must stay stable; some names differ from their values, as KeyIsReading holds
     * "reading".
     */
    public static final String KeySenderID = "senderID";
    public static final String KeySenderName = "senderName";
    public static final String KeyReceiverID = "receiverID";
    public static final String KeyReceiverUsers = "receiverUsers";
    public static final String KeyMessageType = "messageType";
    //content
    public static final String KeyChatRoom = "chatRoom";

    public static final String KeyChannelID11 = "channelID11";


    public static final String KeyChatRoomID = "chatRoomID";
    public static final String KeyChatRoomName = "chatRoomName";
    public static final String KeyChatRoomNo = "chatRoomNo";
    public static final String KeyChatRoomType = "chatRoomType";
    public static final String KeyImage = "image";
    public static final String KeyJsonContent = "jsonContent";
    public static final String KeyPushToTalkType = "pushToTalkType";
    public static final String KeyConnected = "connected";
    public static final String KeyUserName = "userName";
    public static final String KeyUserID = "userID";
    public static final String KeyLastUpdateDate = "lastUpdateDate";
    public static final String KeyLastUpdateContent = "lastUpdateContent";
    public static final String KeyTOT = "tot";
    public static final String KeyChannelNo = "channelNo";
    public static final String KeyChannelID = "channelID";
    public static final String KeyChannelName = "channelName";
    public static final String KeySlotType = "slotType";
    public static final String KeyVideoChannel = "videoChannel";
    public static final String KeyCount = "count";
    public static final String KeyChannel = "channel";
    public static final String KeyIsReading = "reading";
    public static final String KeyIsCall = "isCall";
    public static final String KeyLockerName = "lockerName";
    public static final String KeyLockType = "lockType";
    public static final String KeyLockState = "lockState";
    public static final String KeyLockIndex = "lockIndex";
    public static final String KeyAppIsRunning = "appIsRunning";
    public static final String KeyAppName = "appName";
    public static final String KeyReason = "reason";
    /**
     * The value is spelled "foregroundChannelID" while the name reads Forground, so search by the
     * value when tracing where this key is read.
     */
    public static final String KeyForgroundChannelID = "foregroundChannelID";
    public static final String KeyIsVideoShare = "isVideoShare";
    /**
     * The value has a lowercase l in "masterlockState", so a lookup by "masterLockState" would not
     * match it.
     */
    public static final String KeyMasterLockState = "masterlockState";
    public static final String KeyLastPTTExist = "lastPTTExist";
    public static final String KeyForeground = "foreground";
    public static final String KeyEmergencyTOT = "emergencyTot";
    public static final String KeyPresentTOT = "presentTot";
    public static final String KeyLastMasterLockerName = "lastMasterLockerName";
    public static final String KeyLastLockerName = "lastLockerName";
    public static final String KeyMessage = "message";
    public static final String KeyPresence = "presence";
    public static final String KeyJoinedUserCount = "joinedUserCount";
    public static final String KeyLockerID = "lockerID";


    /**
     * Each path string begins with a slash, unlike the keys above, which are bare words.
     */
    public static final String PathChatAvailable = "/PathChatAvailable";
    public static final String PathMessage = "/PathMessage";
    public static final String PathImage = "/PathImage";
    public static final String PathProfileImage = "/PathProfileImage";


    /**
     * Each constant's text repeats its name, so renaming a constant without editing its text makes
     * name() and toString() differ, and code matching on one would stop matching the other.
     */
    public enum RequestMessage {
        RequestLock("RequestLock"),
        Lock("Lock"),
        UnLock("UnLock"),
        LastPTTPlay("LastPTTPlay"),
        LastPTTPause("LastPTTPause"),
        LastPTTStop("LastPTTStop"),
        Join("Join"),
        Leave("Leave"),
        Reply("Reply"),
        MyInfo("MyInfo"),
        SlotList("SlotList"),
        ChatRoomList("ChatRoomList"),
        ChangeSlot("ChangeSlot"),
        OpenPhone("OpenPhone"),
        Connect("Connect"),
        Disconnect("Disconnect"),
        ConnectState("ConnectState"),
        AppIsRunning("AppIsRunning"),
        ChatRoomAvailable("ChatRoomAvailable"),
        LatestChatContent("LatestChatContent"),
        ChatRead("ChatRead"),
        Destroy("Destroy"),
        Presence("Presence");


        private final String text;

        RequestMessage(final String text) {
            this.text = text;
        }

        /**
         * Returns the stored text rather than the default enum name, so the string stays fixed
         * even if the constant itself is renamed.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Built on the same text-carrying pattern as RequestMessage, but as a separate type, so a
     * request and a notification cannot be mixed up by type, only by their strings.
     */
    public enum NotificationMessage {
        onServerConnected("onServerConnected"),
        onServerDisConnected("onServerDisConnected"),
        onJoined("onJoined"),
        onLeaved("onLeaved"),
        onRequestLock("onRequestLock"),
        onRequestLockCanceled("onRequestLockCanceled"),
        onLocked("onLocked"),
        onUnlocked("onUnlocked"),
        onMyInfo("onMyInfo"),
        onSlotList("onSlotList"),
        onChatRoomList("onChatRoomList"),
        onChatMessageReceived("onChatMessageReceived"),
        onSlotChanged("onSlotChanged"),
        onAddedSlot("onAddedSlot"),
        onRemovedSlot("onRemovedSlot"),
        onAppIsRunning("onAppIsRunning"),
        onAllChatItemDeleted("onAllChatItemDeleted"),
        onChatRoomAvailable("onChatRoomAvailable"),
        onLatestChatContent("onLatestChatContent"),
        onVideoShared("onVideoShared"),
        onVideoUnshared("onVideoUnshared"),
        onWearableDestroy("onWearableDestroy"),
        onCallStart("onCallStart"),
        onCallEnd("onCallEnd"),
        onProfileUpdate("onProfileUpdate"),
        onChannelUpdate("onChannelUpdate");

        private final String text;

        NotificationMessage(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    //Channel Join/Leave State
    public static final int CHANNEL_JOINED = 0;
    /**
     * CHANNEL_JOINED is 0 and CHANNEL_LEAVED is 1, so an int field left at its default reads as
     * joined.
     */
    public static final int CHANNEL_LEAVED = 1;
    //Wearable disconnect reason
    public static final int REASON_NETWORK_ERROR = 0;
    /**
     * Reason codes run without gaps from 0 to 6, with REASON_NETWORK_ERROR at 0, so a default int
     * reads as a network error.
     */
    public static final int REASON_LOGOUT = 1;
    public static final int REASON_DUPLICATE_LOGIN = 2;
    public static final int REASON_UPGRADE = 3;
    public static final int REASON_INVAILD_LICENSE = 4;
    public static final int REASON_INVAILD_ACCOUNT = 5;
    public static final int REASON_DISCONNECTED_BY_USER = 6;
    //Lock Type
    public static final int LOCK_TYPE_TOUCH     = 0;
    /**
     * Lock types run from 0 to 5 with LOCK_TYPE_NONE at -1, so a check such as type >= 0 tells a
     * real type from none.
     */
    public static final int LOCK_TYPE_BLUETOOTH = 1;
    public static final int LOCK_TYPE_WATCH     = 2;
    public static final int LOCK_TYPE_VOX       = 3;
    public static final int LOCK_TYPE_EARPHONE  = 4;
    public static final int LOCK_TYPE_KEY       = 5;
    public static final int LOCK_TYPE_NONE      = -1;
    //Slot Type
    public static final int SLOT_TYPE_A         = 0;
    /**
     * Slot types A, B, C and ONE_1 are 0 to 3 and SLOT_TYPE_NONE is -1, so sorting by this value,
     * as PTTRepository.getSlotList does, puts a -1 slot ahead of A.
     */
    public static final int SLOT_TYPE_B         = 1;
    public static final int SLOT_TYPE_C         = 2;
    public static final int SLOT_TYPE_ONE_1     = 3;
    public static final int SLOT_TYPE_NONE      = -1;
    //Lock State
    public static final int LOCK_STATE_UNLOCKED         = 0;
    /**
     * Lock states run from 0 to 4; by their names, 3 and 4 are the two locked states and 1 and 2
     * the two request states.
     */
    public static final int LOCK_STATE_REQUEST_UNLOCK   = 1;
    public static final int LOCK_STATE_REQUEST_LOCK     = 2;
    public static final int LOCK_STATE_LOCKED_BY_ME     = 3;
    public static final int LOCK_STATE_LOCKED_BY_SOMEONE= 4;
    //Push To Talk Type
    public static final int PUSH_TO_TALK_TYPE_PRESS_AND_HOLD    = 0;
    /**
     * Press-and-hold is 0, the same value PTTRepository uses as its initial and reset
     * pushToTalkType.
     */
    public static final int PUSH_TO_TALK_TYPE_TOGLE             = 1;
    //ChatRoom Type
    public static final int ChatRoomType11                      = 1;
    /**
     * ChatRoomTypeChannel is 0 and ChatRoomType11 is 1, the reverse of their declaration order, so
     * a default int reads as the channel type.
     */
    public static final int ChatRoomTypeChannel                      = 0;
}
