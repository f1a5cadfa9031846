/*
 * Refreshes the list on the UI thread after a status event, but only for type 1 callbacks while
 * otherSession and the adapter exist.
 */
package com.lorletra.proptt.ui;

class ChatActivity$OtherSendCallback$StatusTask implements Runnable {
   final ChatActivity$OtherSendCallback parent;

   ChatActivity$OtherSendCallback$StatusTask(ChatActivity$OtherSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      if(this.parent.type == 1 && this.parent.activity.otherSession != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
