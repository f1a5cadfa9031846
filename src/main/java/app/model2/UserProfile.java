/*
 * Represents one user or contact with a name, id, status texts, gender code, group id, tags and
 * presence, and is the base of ConversationState and ClientConfig. The four constructors fill
 * growing subsets of the fields. Any field not passed keeps its default, for example groupId -1
 * and presence PRESENCE_OFFLINE.
 */
package app.model2;

import java.util.HashSet;
import java.util.Set;

public class UserProfile {

    protected String name = "";
    protected String userId = "";
    protected String statusMessage = "";
    /**
     * online and presence are separate fields. setOnline does not change presence, and setPresence
     * does not change online, so callers must update both.
     */
    protected boolean online = false;
    protected  int gender = 0;
    /**
     * groupId starts at -1 rather than 0, so a profile never given a group differs from one placed
     * in group 0.
     */
    protected int groupId = -1;
    protected String signature = "";
    /**
     * unreadMessages has no initializer, so it starts at the int default of 0.
     */
    protected int unreadMessages;

    /**
     * tags is a raw Set, so getTags lets callers add any object type even though the instance was
     * created as HashSet<String>.
     */
    protected Set tags = new HashSet<String>();
    protected Presence presence = Presence.PRESENCE_OFFLINE;

    public enum Presence {

        PRESENCE_OFFLINE,
        PRESENCE_BUSY,
        PRESENCE_ONLINE,

    }


    public Set getTags() {
        return tags;
    }

    public int getGroupId() {
        return groupId;
    }

    public Presence getPresence() {
        return presence;
    }

    public int getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public String getUserId() {
        return userId;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public UserProfile() {

    }

    public UserProfile( String name, String userId)
    {
         this.name = name;
         this.userId = userId;
    }

    public UserProfile(String name, String account,
                       int gender)
    {
        this.name = name;
        // The account argument is stored as userId.
        this.userId = account;
        this.gender =gender ;
    }

    /**
     * statusMessage and signature are stored as given, so passing null replaces their empty-string
     * defaults with null.
     */
    public UserProfile(String name, String account,
                       int gender,  String statusMessage,  int unreadMessages, String signature)
    {
        this.name = name;
        this.userId = account;
        this.gender =gender ;
        this.statusMessage = statusMessage;
        this.unreadMessages= unreadMessages;
        this.signature = signature;
    }



}
