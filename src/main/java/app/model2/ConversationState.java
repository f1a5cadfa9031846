/*
 * Adds per-conversation counters, the last message text and a mute flag to UserProfile, and
 * ClientConfig in turn extends it. unreadCount and totalCount are set separately, so nothing here
 * keeps the unread count at or below the total.
 */
package app.model2;

public class ConversationState extends UserProfile {

    private int unreadCount = 0;
    private int totalCount = 0;
    /**
     * lastMessage is protected, unlike the counters, so subclasses can read and write it without
     * going through the accessors.
     */
    protected java.lang.String lastMessage = "";
    private boolean muted = false;


    public void setLastMessage(java.lang.String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public java.lang.String getLastMessage() {
        return lastMessage;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
