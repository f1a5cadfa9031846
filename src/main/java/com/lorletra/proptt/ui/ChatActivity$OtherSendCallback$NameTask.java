/*
 * On the UI thread after a name event, sets the pair's item to status 2 and refreshes the list,
 * skipped once otherSession or the adapter is null.
 */
package com.lorletra.proptt.ui;

class ChatActivity$OtherSendCallback$NameTask implements Runnable {
   final ChatActivity$OtherSendCallback parent;

   ChatActivity$OtherSendCallback$NameTask(ChatActivity$OtherSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      if(this.parent.activity.otherSession != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.updateItemStatus(((Long)this.parent.pair.second).intValue(), 2);
         this.parent.activity.adapter.notifyDataSetChanged();
      }

   }
}
