/*
 * Same work as the chat description task, but for the other session: after a description event it
 * sets the pair's item to status 1 when otherSession and the adapter exist, then shows a notice
 * and continues the pending queue.
 */
package com.lorletra.proptt.ui;

import android.widget.Toast;

import com.lorletra.proptt.R;

class ChatActivity$OtherSendCallback$DescriptionTask implements Runnable {
   final ChatActivity$OtherSendCallback parent;

   ChatActivity$OtherSendCallback$DescriptionTask(ChatActivity$OtherSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      if(this.parent.activity.otherSession != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.updateItemStatus(((Long)this.parent.pair.second).intValue(), 1);
         this.parent.activity.adapter.notifyDataSetChanged();
      }

      Toast.makeText(this.parent.activity.getApplicationContext(), this.parent.activity.getApplicationContext().getString(R.string.StateBarNotice), 0).show();
      if(this.parent.activity.pendingQueue != null && this.parent.activity.pendingQueue.peek() != null) {
         this.parent.activity.processQueue();
      }

   }
}
