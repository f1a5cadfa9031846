/*
 * Holds the text names used for signalling: a presence-busy marker, a set of command names and a
 * set of server event names. Each enum constant stores a string equal to its own identifier and
 * returns it from toString, so the text a constant produces can be turned back into the constant
 * with valueOf.
 */
package app.model;

/**
 * Abstract and made only of static members, so it is never instantiated and serves only as a
 * namespace.
 */
public abstract class SignalTypes
{
    /**
     * Static and not final, so it is one shared value that any code can read and reassign.
     */
    public static String presenceBusy = "PRESENCE_BUSY";

    /**
     * Command names; each constant's text matches its identifier.
     */
    public enum Command
    {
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

        /**
         * Stored text for the constant; the constructor always receives the identifier itself.
         */
        private final String fullName;
        Command(String fullName) { this.fullName = fullName; }

        /**
         * Returns the stored text, which here equals name().
         */
        @Override public String toString() { return this.fullName; }
    };

    /**
     * Event names, built the same way as Command: each stored string equals the constant's
     * identifier.
     */
    public enum ServerEvent
    {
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
        onProfileImage("onProfileImage"),
        onProfileUpdate("onProfileUpdate"),
        onChannelUpdate("onChannelUpdate");

        private final String fullName;
        ServerEvent(String fullName) { this.fullName = fullName; }

        /**
         * Returns the same text name() would, so either call gives the string used for matching.
         */
        @Override public String toString() { return this.fullName; }
    };
}
