/*
 * Declares void listener methods for chat. Availability changes take no arguments, while deletion,
 * text and image events name their ProPTTChatRoom, and images arrive as a Wearable Asset.
 */
package com.lorletra.proptt.wearable.events;

import com.google.android.gms.wearable.Asset;
import com.lorletra.proptt.wearable.core.ProPTTChatRoom;

public interface ProPTTChatRoomEvents {
    public void onChatRoomAvailable();
    public void onChatRoomUnAvailable();
    public void onAllMessageDeleted(ProPTTChatRoom chatRoom);
    public void onMessageReceived(ProPTTChatRoom chatRoom, String senderID, String senderName, String message );
    public void onImageReceived(ProPTTChatRoom chatRoom,String senderID,String senderName,Asset bitmap);
}
