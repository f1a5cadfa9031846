/*
 * Holds one chat entry with no setters: sender ID, sender name and content, typed Object so
 * readers must cast it to whatever the producer stored.
 */
package com.lorletra.proptt.wearable.data;

public class ChatItem {
    private String userID;
    private String userName;
    private Object content;

    public ChatItem(String userID, String userName, Object content) {
        this.userID = userID;
        this.userName = userName;
        this.content = content;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public Object getContent() {
        return content;
    }
}
