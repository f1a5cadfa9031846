/*
 * Marks the pair's item with status 2 on the UI thread after a failed chat send, but only while
 * the session and adapter still exist; no notice is shown.
 */
package com.lorletra.proptt.ui;

class ChatActivity$ChatSendCallback$FailedTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$FailedTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      if(this.parent.activity.chatSession != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.updateItemStatus(((Long)this.parent.pair.second).intValue(), 2);
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
