/*
 * Runs on the UI thread when a chat send finishes: it sets the pair's item to status 1, shows a
 * short notice, and continues the pending queue.
 */
package com.lorletra.proptt.ui;

import android.widget.Toast;

import com.lorletra.proptt.R;

class ChatActivity$ChatSendCallback$DoneTask implements Runnable {
   final ChatActivity$ChatSendCallback parent;

   ChatActivity$ChatSendCallback$DoneTask(ChatActivity$ChatSendCallback parent) {
      this.parent = parent;
   }

   public void run() {
      // Unlike the description task, the remote channel is not required here, only the session and
      // adapter.
      if(this.parent.activity.chatSession != null && this.parent.activity.adapter != null) {
         this.parent.activity.adapter.updateItemStatus(((Long)this.parent.pair.second).intValue(), 1);
         this.parent.activity.adapter.notifyDataSetChanged();
      }

      Toast.makeText(this.parent.activity.getApplicationContext(), this.parent.activity.getApplicationContext().getString(R.string.StateBarNotice), 0).show();
      if(this.parent.activity.pendingQueue != null && this.parent.activity.pendingQueue.peek() != null) {
         this.parent.activity.processQueue();
      }

   }
}
