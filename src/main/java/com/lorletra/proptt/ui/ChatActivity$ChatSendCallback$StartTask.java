/*
 * Refreshes the chat list on the UI thread when a send starts.
 */
package com.lorletra.proptt.ui;

class ChatActivity$ChatSendCallback$StartTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$StartTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      // Only callbacks built with type 1 refresh; other types do nothing.
      if(this.parent.type == 1 && this.parent.activity.chatSession != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
